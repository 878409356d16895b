package snr.keikopos.db.entities

/** A stock-use head on a server tenant database; isDeleted = 1 marks it soft-deleted. */
data class StockUseHeadEntity(val id: String, val isDeleted: Int = 0)
