/*
 * Stores purchases locally, heads in beli_head and lines in beli_detail, and pushes unsynced heads
 * with their lines to an optional remote BeliRepository. Every local write bumps a counter that
 * beliHeadFlow watches, so collectors receive the full head list again after each save, delete or
 * undelete. A save replaces the purchase by noTrx and updates barang prices and multi-price units
 * in the same transaction. These writes leave the head unsynced, and uploadUnsynced marks it
 * synced only after the remote call returns.
 */
package snr.keikopos.shared.repository

import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dbl
import snr.keikopos.db.int
import snr.keikopos.db.str
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.PageResult

class LocalBeliRepository(
    private val db: KeikoDatabase,
    private val remoteSource: BeliRepository? = null
) : BeliRepository {
    /**
     * The counter's value means nothing beyond changing. StateFlow emits only a new value, so each
     * write increments it.
     */
    private val changes = MutableStateFlow(0)

    /**
     * lunas and isUpdate stay null when their columns are NULL. isDeleted reads 1 as true and
     * anything else, NULL included, as false.
     */
    private fun head(rs: ResultSet) = BeliHeadModel(
        id = rs.getString("id"), noTrx = rs.str("noTrx"), tanggal = rs.str("tanggal"), tgl3 = rs.str("tgl3"),
        kodeSupplier = rs.str("kodeSupplier"), supplier = rs.str("supplier"), subTotal = rs.dbl("subTotal"),
        discount = rs.dbl("discount"), discAkhir = rs.dbl("discAkhir"), ppn = rs.dbl("ppn"), total = rs.dbl("total"),
        bayar = rs.dbl("bayar"), tunai = rs.dbl("tunai"), nonTunai = rs.dbl("nonTunai"),
        totalTagihan = rs.dbl("totalTagihan"), sisa = rs.dbl("sisa"), lunas = rs.int("lunas")?.let { it == 1 },
        isUpdate = rs.int("isUpdate")?.let { it == 1 }, userId = rs.str("userId"), isDeleted = rs.getInt("isDeleted") == 1
    )

    /**
     * map reruns the query for each counter value, including the starting 0, so a new collector
     * gets the current list at once. Deleted heads are listed too.
     */
    override val beliHeadFlow: Flow<List<BeliHeadModel>> =
        changes.map { db.query("SELECT * FROM beli_head ORDER BY tanggal DESC", map = ::head) }

    /**
     * The arguments fill the condition's placeholders in order; deleted heads are not filtered out
     * here.
     */
    override suspend fun getRecentPurchases(page: Int, pageSize: Int, search: String, startDate: String, endDate: String): PageResult<BeliHeadModel>? {
        return db.page(
            "beli_head", "tanggal >= ? AND tanggal <= ? AND (noTrx LIKE ? OR IFNULL(supplier, '') LIKE ?)",
            arrayOf(startDate, endDate, "%$search%", "%$search%"), page, pageSize, ::head
        )
    }

    /**
     * The lines of one purchase, in noUrut order.
     */
    override suspend fun getBeliDetails(noTrx: String): List<BeliDetailModel> =
        db.query("SELECT * FROM beli_detail WHERE noTrx = ? ORDER BY noUrut", noTrx) {
            BeliDetailModel(
                id = it.getString("id"), noTrx = it.str("noTrx"), noUrut = it.int("noUrut"), trxDate = it.str("trxDate"),
                kodeBarang = it.str("kodeBarang"), namaBarang = it.str("namaBarang"), hpp = it.dbl("hpp"), qty = it.dbl("qty"),
                satuan1 = it.str("satuan1"), satuan2 = it.str("satuan2"), konversi = it.dbl("konversi"),
                subDiscount = it.dbl("subDiscount"), subTotal = it.dbl("subTotal"), lokasi = it.str("lokasi")
            )
        }

    override suspend fun saveTransaction(
        header: BeliHeadModel,
        details: List<BeliDetailModel>,
        barangUpdates: List<BarangModel>?,
        barangMultiPriceUpdates: List<BarangMultiPriceModel>?,
    ) {
        val h = header
        // The deletes, the inserts and the barang updates all share one transaction.
        db.transaction {
            // An edited purchase replaces its earlier rows (same noTrx).
            db.update("DELETE FROM beli_detail WHERE noTrx = ?", h.noTrx)
            db.update("DELETE FROM beli_head WHERE noTrx = ?", h.noTrx)
            // isSynced is written as 0, so every saved or edited purchase is queued for the next
            // upload.
            db.update(
                "INSERT INTO beli_head (id, noTrx, tanggal, tgl3, kodeSupplier, supplier, subTotal, discount, discAkhir, ppn, total, " +
                    "bayar, tunai, nonTunai, totalTagihan, sisa, lunas, isUpdate, userId, isDeleted, isSynced) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                h.id, h.noTrx, h.tanggal, h.tgl3, h.kodeSupplier, h.supplier, h.subTotal, h.discount, h.discAkhir, h.ppn, h.total,
                h.bayar, h.tunai, h.nonTunai, h.totalTagihan, h.sisa, h.lunas, h.isUpdate, h.userId, h.isDeleted
            )
            details.forEach { d ->
                db.update(
                    "INSERT OR REPLACE INTO beli_detail (id, noTrx, noUrut, trxDate, kodeBarang, namaBarang, hpp, qty, satuan1, satuan2, " +
                        "konversi, subDiscount, subTotal, lokasi) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    d.id, d.noTrx, d.noUrut, d.trxDate, d.kodeBarang, d.namaBarang, d.hpp, d.qty, d.satuan1, d.satuan2,
                    d.konversi, d.subDiscount, d.subTotal, d.lokasi
                )
            }
            // Only the prices of existing barang rows change; a kode with no barang row updates
            // nothing.
            barangUpdates?.forEach { b ->
                db.update("UPDATE barang SET hpp = ?, harga = ?, lastModified = ? WHERE kode = ?", b.hpp, b.harga, b.lastModified, b.kode)
            }
            barangMultiPriceUpdates?.forEach { db.saveMultiPrice(it) }
        }
        // Bumped after the transaction block returns, so beliHeadFlow rereads the rows as written.
        changes.value++
    }

    override suspend fun deleteTransaction(noTrx: String) {
        // Soft delete by noTrx; setting isSynced = 0 queues the flag change for upload.
        db.update("UPDATE beli_head SET isDeleted = 1, isSynced = 0 WHERE noTrx = ?", noTrx)
        changes.value++
    }

    override suspend fun undeleteTransaction(noTrx: String) {
        // Clears the flag and queues the head for upload again.
        db.update("UPDATE beli_head SET isDeleted = 0, isSynced = 0 WHERE noTrx = ?", noTrx)
        changes.value++
    }

    override suspend fun uploadUnsynced() {
        if (remoteSource == null) return
        // Each head carries its isDeleted flag, so a delete travels as an ordinary save; no barang
        // or multi-price updates are sent.
        db.query("SELECT * FROM beli_head WHERE isSynced = 0", map = ::head).forEach { h ->
            try {
                // A row is marked synced only after the remote took it; a failure is retried next time.
                remoteSource.saveTransaction(h, getBeliDetails(h.noTrx ?: ""), null, null)
                db.update("UPDATE beli_head SET isSynced = 1 WHERE id = ?", h.id)
            } catch (e: Exception) {
                // The loop moves on to the next head, and this one stays unsynced.
                println("Sync Beli failed for ${h.noTrx}: ${e.message}")
            }
        }
    }
}
