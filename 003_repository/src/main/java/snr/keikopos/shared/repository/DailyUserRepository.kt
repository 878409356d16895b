package snr.keikopos.shared.repository

import snr.keikopos.models.RSalesDailyUser

/** A user's daily totals: opening float (modal), deposit (setoran) and the day's sums. */
interface DailyUserRepository {
    suspend fun getDailyUsers(date: String, calculate: Boolean): List<RSalesDailyUser>
    suspend fun postDailyUser(id: String, tanggal: String, userId: String, modal: Double?, setoran: Double?): Boolean
    suspend fun uploadUnsynced()
    suspend fun getAfter(version: Long): List<RSalesDailyUser>
    suspend fun downloadDelta()
}
