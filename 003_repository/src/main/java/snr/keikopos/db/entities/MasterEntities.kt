package snr.keikopos.db.entities

data class UserEntity(
    val id: String,
    val userId: String?,
    val userName: String?,
    val password: String?,
    val level: String?,
    val rowVersion: Long?,
    val isDeleted: Int?,
    val isSynced: Int
)

/** Rights of one user level; akses holds the right names separated by commas. */
data class HakAksesEntity(val level: String, val akses: String)

fun HakAksesEntity.hasPermission(name: String): Boolean =
    akses.split(",").any { it.trim().equals(name, ignoreCase = true) }

data class MoPulPriceListEntity(val kode: String, val tipe: String)
