/*
 * Lists every price-list product as kode and tipe, sorted by kode, mapping each row straight to an
 * entity.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.MoPulPriceListEntity

class MoPulPriceListDao(private val db: KeikoDatabase) {
    fun selectAllList(): List<MoPulPriceListEntity> =
        db.query("SELECT kode, tipe FROM mopul_price_list ORDER BY kode") { MoPulPriceListEntity(it.getString("kode"), it.getString("tipe")) }
}
