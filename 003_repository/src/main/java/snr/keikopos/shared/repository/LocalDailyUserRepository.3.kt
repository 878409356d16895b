package snr.keikopos.shared.repository

import snr.keikopos.db.dao.DailyUserDao
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.entities.toEntity
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.RSalesDailyUser

/**
 * Without a remote source, upload and download return at once and only local reads work.
 */
class LocalDailyUserRepository(
    private val dao: DailyUserDao,
    private val remoteSource: DailyUserRepository? = null
) : DailyUserRepository {

    override suspend fun uploadUnsynced() {
        if (remoteSource == null) return
        val unsynced = dao.selectUnsyncedDailyUser()
        if (unsynced.isEmpty()) return

        var successCount = 0
        for (batch in unsynced.chunked(10)) {
            for (entity in batch) {
                try {
                    // Each row is posted on its own, so one failure does not stop the rest. A row
                    // that returns false or throws stays unsynced and is retried on the next call.
                    val ok = remoteSource.postDailyUser(
                        id = entity.id,
                        tanggal = entity.tanggal,
                        userId = entity.userId,
                        modal = entity.modal,
                        setoran = entity.setoran,
                    )
                    if (ok) {
                        // Marked only after the remote accepted the row.
                        dao.updateSyncStatusDailyUser(
                            entity.id,
                            1,
                            null,
                        )
                        successCount++
                    }
                } catch (e: Exception) {
                    println("Sync DailyUser failed for ${entity.id}: ${e.message}")
                }
            }
        }
        if (successCount > 0) {
            SyncTracker.addUploaded("DailyUser", successCount)
        }
    }

    override suspend fun getAfter(version: Long): List<RSalesDailyUser> {
        return dao.selectAfter(version).map { it.toModel() }
    }

    override suspend fun downloadDelta() {
        if (remoteSource == null) return
        // With no local rows the version falls back to 0, so the whole remote set is fetched.
        val lastVersion = dao.getMaxVersion() ?: 0L
        val remoteData = remoteSource.getAfter(lastVersion)
        if (remoteData.isNotEmpty()) {
            // Upsert in batches of 500
            for (batch in remoteData.chunked(500)) {
                for (du in batch) {
                    dao.upsert(du.toEntity())
                }
            }
            SyncTracker.addRetrieved("DailyUser", remoteData.size)
        }
    }
}
