/*
 * Looks up and stores stock-use heads by id, keeping only the id and the isDeleted flag.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockUseHeadEntity

/** Stock-use heads of a server tenant database. */
class StockUseDao(private val db: KeikoDatabase) {

    fun selectHeadById(id: String): StockUseHeadEntity? =
        db.query("SELECT id, isDeleted FROM stock_use_head WHERE id = ?", id) {
            StockUseHeadEntity(it.getString("id"), it.getInt("isDeleted"))
        }.firstOrNull()

    fun upsertHead(head: StockUseHeadEntity) {
        // A soft delete is stored by upserting the head with isDeleted = 1.
        db.update("INSERT OR REPLACE INTO stock_use_head (id, isDeleted) VALUES (?, ?)", head.id, head.isDeleted)
    }
}
