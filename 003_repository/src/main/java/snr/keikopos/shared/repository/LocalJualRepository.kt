/*
 * Keeps sales (jual) in the local database and, when a remote source is given, pushes posted sales
 * to it. head and detail turn result rows into models, and the read methods return them with
 * search and date filters. Both save paths go through save, which rewrites the header and its
 * detail lines in one transaction and clears isSynced. Void, unvoid and save all leave the header
 * with isSynced = 0, and uploadUnsynced later sends those rows to remoteSource and marks each one
 * synced on success.
 */
package snr.keikopos.shared.repository

import java.sql.ResultSet
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dbl
import snr.keikopos.db.int
import snr.keikopos.db.str
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PageResult
import snr.keikopos.models.PendingLoadResult

class LocalJualRepository(
    private val db: KeikoDatabase,
    private val remoteSource: JualRepository? = null
) : JualRepository {

    /**
     * fullPayment stays null when the column is null and is true only for 1. isPending and
     * isDeleted go through getInt, which JDBC reads as 0 for NULL, so a null there means false.
     */
    private fun head(rs: ResultSet) = JualHeadModel(
        id = rs.getString("id"), noTrx = rs.getString("noTrx"), tanggal = rs.str("tanggal"),
        customer = rs.str("customer"), namaCustomer = rs.str("namaCustomer"), total = rs.dbl("total"),
        bayar = rs.dbl("bayar"), bayar2 = rs.dbl("bayar2"), change = rs.dbl("change"),
        fullPayment = rs.int("fullPayment")?.let { it == 1 }, tunai = rs.dbl("tunai"), nonTunai = rs.dbl("nonTunai"),
        nonTunaiPoint = rs.dbl("nonTunaiPoint"), point = rs.dbl("point"), kembali = rs.dbl("kembali"),
        discAkhir = rs.dbl("discAkhir"), jTempo = rs.str("jTempo"), userId = rs.str("userId"),
        isPending = rs.getInt("isPending") == 1, isDeleted = rs.getInt("isDeleted") == 1, voidReason = rs.str("voidReason")
    )

    private fun detail(rs: ResultSet) = JualDetailModel(
        id = rs.getString("id"), idHd = rs.str("idHd"), tanggalHd = rs.str("tanggalHd"), noUrut = rs.int("noUrut"),
        kodeBarang = rs.str("kodeBarang"), namaBarang = rs.str("namaBarang"), qty = rs.dbl("qty"),
        konversi = rs.dbl("konversi"), satuan = rs.str("satuan"), harga = rs.dbl("harga"), hpp = rs.dbl("hpp"),
        discount = rs.dbl("discount"), subDiscount = rs.dbl("subDiscount"), subTotal = rs.dbl("subTotal"),
        lokasi = rs.str("lokasi"), bkp = rs.int("bkp"), pointEnabled = rs.int("pointEnabled")
    )

    override suspend fun getRecentSales(page: Int, pageSize: Int, search: String, startDate: String, endDate: String): PageResult<JualHeadModel>? {
        // Pending sales are left out. The dates are compared as text, so both bounds must use the
        // stored tanggal format. The IFNULL keeps rows with no customer name matchable: with an
        // empty search the pattern is %% and every row in range matches.
        return db.page(
            "jual_head", "isPending = 0 AND tanggal >= ? AND tanggal <= ? AND (noTrx LIKE ? OR IFNULL(namaCustomer, '') LIKE ?)",
            arrayOf(startDate, endDate, "%$search%", "%$search%"), page, pageSize, ::head
        )
    }

    override suspend fun getPendingSales(search: String): List<JualHeadModel>? =
        db.query(
            "SELECT * FROM jual_head WHERE isPending = 1 AND isDeleted = 0 AND (noTrx LIKE ? OR IFNULL(namaCustomer, '') LIKE ?) ORDER BY tanggal DESC",
            "%$search%", "%$search%", map = ::head
        )

    override suspend fun getPendingLoad(id: String): PendingLoadResult? {
        // Returns null both when no row has this id and when the row is no longer pending.
        val head = db.query("SELECT * FROM jual_head WHERE id = ? AND isPending = 1", id, map = ::head).firstOrNull()
            ?: return null
        // Detail lines are linked to the header by noTrx, not by its id.
        return PendingLoadResult(head, getJualDetails(head.noTrx))
    }

    override suspend fun getJualDetails(noTrx: String): List<JualDetailModel> =
        db.query("SELECT * FROM jual_detail WHERE idHd = ? ORDER BY noUrut", noTrx, map = ::detail)

    /**
     * The caller's isPending is overridden, so the flag always follows the method that was called.
     */
    override suspend fun savePendingTransaction(head: JualHeadModel, details: List<JualDetailModel>) =
        save(head.copy(isPending = true), details)

    override suspend fun saveTransaction(head: JualHeadModel, details: List<JualDetailModel>) =
        save(head.copy(isPending = false), details)

    private fun save(h: JualHeadModel, details: List<JualDetailModel>) {
        // The delete and both inserts run as one transaction, so a failure cannot leave a header
        // with only part of its lines.
        db.transaction {
            // Old lines are removed first because INSERT OR REPLACE only overwrites matching rows.
            // A line dropped from the sale would otherwise stay behind.
            db.update("DELETE FROM jual_detail WHERE idHd = ?", h.noTrx)
            // Each save writes isSynced = 0, so the next uploadUnsynced sends the sale again.
            db.update(
                "INSERT OR REPLACE INTO jual_head (id, noTrx, tanggal, customer, namaCustomer, total, bayar, bayar2, change, " +
                    "fullPayment, tunai, nonTunai, nonTunaiPoint, point, kembali, discAkhir, jTempo, userId, isPending, isDeleted, " +
                    "voidReason, isSynced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                h.id, h.noTrx, h.tanggal, h.customer, h.namaCustomer, h.total, h.bayar, h.bayar2, h.change,
                h.fullPayment, h.tunai, h.nonTunai, h.nonTunaiPoint, h.point, h.kembali, h.discAkhir, h.jTempo, h.userId,
                h.isPending, h.isDeleted, h.voidReason
            )
            // idHd is always written as the header's noTrx, whatever d.idHd holds.
            details.forEach { d ->
                db.update(
                    "INSERT OR REPLACE INTO jual_detail (id, idHd, tanggalHd, noUrut, kodeBarang, namaBarang, qty, konversi, satuan, " +
                        "harga, hpp, discount, subDiscount, subTotal, lokasi, bkp, pointEnabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    d.id, h.noTrx, d.tanggalHd, d.noUrut, d.kodeBarang, d.namaBarang, d.qty, d.konversi, d.satuan,
                    d.harga, d.hpp, d.discount, d.subDiscount, d.subTotal, d.lokasi, d.bkp, d.pointEnabled
                )
            }
        }
    }

    override suspend fun deleteTransaction(noTrx: String, voidReason: String) {
        // Voiding is a flag, not a removal. Clearing isSynced queues the voided header to be
        // resent with isDeleted set.
        db.update("UPDATE jual_head SET isDeleted = 1, voidReason = ?, isSynced = 0 WHERE noTrx = ?", voidReason, noTrx)
    }

    override suspend fun undeleteTransaction(noTrx: String) {
        // Undoing a void clears the reason and queues the header for upload again.
        db.update("UPDATE jual_head SET isDeleted = 0, voidReason = NULL, isSynced = 0 WHERE noTrx = ?", noTrx)
    }

    override suspend fun uploadUnsynced() {
        // Without a remote source nothing is sent, and the rows keep isSynced = 0.
        if (remoteSource == null) return
        // Only posted sales are sent, voided ones included. Pending carts stay local.
        db.query("SELECT * FROM jual_head WHERE isSynced = 0 AND isPending = 0", map = ::head).forEach { h ->
            try {
                // A row is marked synced only after the remote took it; a failure is retried next time.
                remoteSource.saveTransaction(h, getJualDetails(h.noTrx))
                db.update("UPDATE jual_head SET isSynced = 1 WHERE id = ?", h.id)
            } catch (e: Exception) {
                // The error is only printed, and the loop moves on to the next header.
                println("Sync Jual failed for ${h.noTrx}: ${e.message}")
            }
        }
    }
}
