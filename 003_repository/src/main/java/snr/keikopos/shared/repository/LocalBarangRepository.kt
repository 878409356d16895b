/*
 * Keeps the item master in the local database: a barang row plus its barang_multi_price units,
 * read together and written together. Saves and deletes run inside a transaction, so a barang and
 * its units change as one step. getNum scans the all-digit kodes to propose the next one.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dbl
import snr.keikopos.db.str
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

class LocalBarangRepository(private val db: KeikoDatabase) : BarangRepository {

    /**
     * Units are read first, smallest qty first, and attached to the barang. For an unknown kode
     * both queries still run, and null is returned.
     */
    override suspend fun getBarangByKode(kode: String): BarangModel? {
        val multi = db.query("SELECT * FROM barang_multi_price WHERE kode = ? ORDER BY qty", kode) {
            BarangMultiPriceModel(it.getString("id"), it.str("satuan"), it.getString("kode"), it.dbl("qty"), it.dbl("harga"), it.dbl("modal"), it.str("barcode"))
        }
        return db.query("SELECT * FROM barang WHERE kode = ?", kode) {
            BarangModel(it.getString("kode"), it.getString("nama"), it.str("satuan"), it.dbl("harga"), it.dbl("hpp"), it.str("lastModified"), multi)
        }.firstOrNull()
    }

    /**
     * A blank search becomes %%, which lists every row.
     */
    override suspend fun getBarangList(search: String): List<v_BarangModel> =
        db.query("SELECT * FROM barang WHERE kode LIKE ? OR nama LIKE ? ORDER BY kode", "%$search%", "%$search%") {
            v_BarangModel(it.getString("kode"), it.getString("nama"), it.str("satuan"), it.dbl("harga"), it.dbl("hpp"))
        }

    override suspend fun getNum(): String {
        // Numeric kodes only; the next one keeps the width of the highest, e.g. 00041 after 00040.
        val max = db.query("SELECT kode FROM barang WHERE kode GLOB '[0-9]*' AND kode NOT GLOB '*[^0-9]*'") { it.getString(1) }
            .maxByOrNull { it.toBigInteger() }
        // Kodes are compared as BigInteger, so long kodes do not overflow and 10 ranks above 9.
        // Because padStart only widens, 099 becomes 100 and 999 becomes 1000. A table with no
        // numeric kode gives 1.
        return max?.let { (it.toBigInteger() + 1.toBigInteger()).toString().padStart(it.length, '0') } ?: "1"
    }

    override suspend fun saveBarang(barang: BarangModel) {
        db.transaction {
            db.update(
                "INSERT OR REPLACE INTO barang (kode, nama, satuan, harga, hpp, lastModified) VALUES (?, ?, ?, ?, ?, ?)",
                barang.kode, barang.nama, barang.satuan, barang.harga, barang.hpp, barang.lastModified
            )
            // Deleting all units before re-adding the given list removes any unit the caller left
            // out; a null list leaves the barang with none.
            db.update("DELETE FROM barang_multi_price WHERE kode = ?", barang.kode)
            // copy forces each unit onto this barang's kode, whatever kode it carried.
            barang.multiPrices?.forEach { db.saveMultiPrice(it.copy(kode = barang.kode)) }
        }
    }

    override suspend fun deleteBarang(kode: String) {
        db.transaction {
            // The units are deleted first, then the barang row.
            db.update("DELETE FROM barang_multi_price WHERE kode = ?", kode)
            db.update("DELETE FROM barang WHERE kode = ?", kode)
        }
    }
}

/** Inserts or replaces one multi-price unit; the barang master and the purchase save both write them. */
internal fun KeikoDatabase.saveMultiPrice(mp: BarangMultiPriceModel) {
    update(
        "INSERT OR REPLACE INTO barang_multi_price (id, kode, satuan, qty, harga, modal, barcode) VALUES (?, ?, ?, ?, ?, ?, ?)",
        mp.id, mp.kode, mp.satuan, mp.qty, mp.harga, mp.modal, mp.barcode
    )
}
