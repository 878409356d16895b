package snr.keikopos.shared.repository

import snr.keikopos.db.dao.DailyUserDao
import snr.keikopos.db.entities.DailyUserEntity

/**
 * Daily user repository backed by the local database. Writes are saved locally first
 * and then passed on to the remote source when one is configured.
 */
class LocalDailyUserRepository(
    private val dao: DailyUserDao,
    private val remoteSource: DailyUserRepository? = null
) : DailyUserRepository {

    override suspend fun postDailyUser(
        id: String,
        tanggal: String,
        userId: String,
        modal: Double?,
        setoran: Double?
    ): Boolean {
        val isLocalSuccess = try {
            val existing = dao.selectById(id)
            // A null modal or setoran keeps the stored value; a new record stores the nulls.
            val entityToSave = existing?.copy(
                tanggal = tanggal,
                user_id = userId,
                modal = modal ?: existing.modal,
                setoran = setoran ?: existing.setoran
            ) ?: DailyUserEntity(
                id = id,
                tanggal = tanggal,
                user_id = userId,
                modal = modal,
                setoran = setoran
            )
            dao.upsert(entityToSave)
            true
        } catch (e: Exception) {
            false
        }

        // A failed local save never reaches the remote.
        if (!isLocalSuccess) return false

        try {
            if (remoteSource != null) {
                // The remote receives the raw arguments, not the merged entity.
                val remoteSuccess = remoteSource.postDailyUser(id, tanggal, userId, modal, setoran)
                if (remoteSuccess) {
                    // Marked synced only when the remote accepts; otherwise the sync status is
                    // left untouched here.
                    dao.updateSyncStatusDailyUser(id, 1, null)
                }
            }
        } catch (e: Exception) {
            // The local save already succeeded; the record simply stays unsynced.
        }

        return true
    }
}
