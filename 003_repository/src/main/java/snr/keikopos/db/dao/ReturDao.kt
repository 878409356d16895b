/*
 * Runs read-only queries for the return history. The two head queries alias their customer or
 * supplier columns to kode and nama, so the shared mapper head builds a ReturHeadModel for either
 * kind. A detail query lists the lines of one sales return. The search text is wrapped in % and
 * bound three times, once for each matched column.
 */
package snr.keikopos.db.dao

import java.sql.ResultSet
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dbl
import snr.keikopos.db.str
import snr.keikopos.models.ReturDetailModel
import snr.keikopos.models.ReturHeadModel

/**
 * Sales and purchase returns, read for the history screens. Deleted heads are left out.
 * A range is [from] ("yyyy-MM-dd") to [to] ("yyyy-MM-dd 23:59:59"), compared as text with tanggal;
 * [search] matches noTrx, the customer / supplier kode or its nama (contains, any case).
 */
class ReturDao(private val db: KeikoDatabase) {

    /**
     * IFNULL keeps a return without a customer findable by noTrx, since LIKE never matches NULL.
     * Results come newest first, with noTrx breaking ties.
     */
    fun selectReturJual(from: String, to: String, search: String): List<ReturHeadModel> =
        db.query(
            "SELECT id, noTrx, tanggal, customer AS kode, namaCustomer AS nama, total, tunai FROM retur_jual_head " +
                "WHERE isDeleted = 0 AND tanggal >= ? AND tanggal <= ? " +
                "AND (noTrx LIKE ? OR IFNULL(customer, '') LIKE ? OR IFNULL(namaCustomer, '') LIKE ?) " +
                "ORDER BY tanggal DESC, noTrx DESC",
            from, to, "%$search%", "%$search%", "%$search%", map = ::head
        )

    /**
     * The lines of one sales return, found by idHd and in id order; this query applies no
     * isDeleted filter.
     */
    fun selectReturJualDetail(idHd: String): List<ReturDetailModel> =
        db.query(
            "SELECT kodeBarang, namaBarang, qty, satuan, harga, subTotal FROM retur_jual_detail WHERE idHd = ? ORDER BY id",
            idHd
        ) {
            ReturDetailModel(
                it.str("kodeBarang"), it.str("namaBarang"), it.dbl("qty"), it.str("satuan"), it.dbl("harga"), it.dbl("subTotal")
            )
        }

    /**
     * kodeSupplier becomes kode and supplier becomes nama, so head maps these rows unchanged.
     */
    fun selectReturBeli(from: String, to: String, search: String): List<ReturHeadModel> =
        db.query(
            "SELECT id, noTrx, tanggal, kodeSupplier AS kode, supplier AS nama, total, tunai FROM retur_beli_head " +
                "WHERE isDeleted = 0 AND tanggal >= ? AND tanggal <= ? " +
                "AND (noTrx LIKE ? OR IFNULL(kodeSupplier, '') LIKE ? OR IFNULL(supplier, '') LIKE ?) " +
                "ORDER BY tanggal DESC, noTrx DESC",
            from, to, "%$search%", "%$search%", "%$search%", map = ::head
        )

    private fun head(rs: ResultSet) = ReturHeadModel(
        rs.getString("id"), rs.getString("noTrx"), rs.getString("tanggal"), rs.str("kode"), rs.str("nama"),
        rs.dbl("total"), rs.dbl("tunai")
    )
}
