/*
 * Keeps per-user daily cash summaries in the local database through DailyUserDao, with an optional
 * remote DailyUserRepository as a second source. getDailyUsers either copies remote rows into the
 * database (when readFromRemote is set and a remote exists) or reads local rows, and with
 * calculate=true it rebuilds every total from the dao sum queries before reading the rows again.
 * postDailyUser saves locally first and then tries the remote; uploadUnsynced retries rows still
 * unsynced, and downloadDelta pulls rows past the highest local version. SyncTracker is given
 * counts of uploaded and retrieved rows.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.DailyUserDao
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.entities.toEntity
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.RSalesDailyUser

// Daily user totals kept in the local database. They can optionally be read from a remote
// source first and recalculated from the local transaction sums.
/**
 * Daily user repository backed by the local database. Writes are saved locally first
 * and then passed on to the remote source when one is configured.
 *
 * Without a remote source, upload and download return at once and only local reads work.
 */
class LocalDailyUserRepository(
    private val dao: DailyUserDao,
    private val remoteSource: DailyUserRepository? = null,
    private var readFromRemote: Boolean = false
) : DailyUserRepository {

    /**
     * readFromRemote is a var, so this changes which branch the next getDailyUsers call takes
     * without rebuilding the repository.
     */
    fun setReadFromRemote(enable: Boolean) {
        readFromRemote = enable
    }


    /**
     * Always answers from dao.selectByDate after any writes, so callers see stored rows rather
     * than the remote list or intermediate values.
     */
    override suspend fun getDailyUsers(date: String, calculate: Boolean): List<RSalesDailyUser> {
        if (readFromRemote && remoteSource != null) {
            // Any exception from the remote returns an empty list at once; local rows for the date
            // are not read on this path.
            val remoteResult = try {
                remoteSource.getDailyUsers(date, calculate = false)
            } catch (e: Exception) {
                return emptyList()
            }
            // An empty remote answer also returns an empty list, even when local rows exist for
            // the date.
            if (remoteResult.isEmpty()) return emptyList()
            // Store the remote rows locally, marked as synced
            for (r in remoteResult) {
                // An existing local row is used as the base, so its tanggal, userId, modal and
                // setoran are kept and the remote values for those four fields apply only to new
                // ids. For a new id, a missing tanggal falls back to the requested date.
                val entity = dao.selectById(r.id) ?: DailyUserEntity(
                    id = r.id,
                    tanggal = r.tanggal ?: date,
                    userId = r.userId ?: "",
                    modal = r.modal,
                    setoran = r.setoran
                )
                // Null remote totals are stored as 0.0, and the remote tunai and nonTunai fields
                // map to totalTunai and totalNonTunai.
                dao.upsert(
                    entity.copy(
                        jual = r.jual ?: 0.0,
                        jualTunai = r.jualTunai ?: 0.0,
                        jualNonTunai = r.jualNonTunai ?: 0.0,
                        jualKredit = r.jualKredit ?: 0.0,
                        piutang = r.piutang ?: 0.0,
                        piutangTunai = r.piutangTunai ?: 0.0,
                        piutangNonTunai = r.piutangNonTunai ?: 0.0,
                        returBeli = r.returBeli ?: 0.0,
                        returBeliTunai = r.returBeliTunai ?: 0.0,
                        beli = r.beli ?: 0.0,
                        beliTunai = r.beliTunai ?: 0.0,
                        beliNonTunai = r.beliNonTunai ?: 0.0,
                        hutang = r.hutang ?: 0.0,
                        hutangTunai = r.hutangTunai ?: 0.0,
                        hutangNonTunai = r.hutangNonTunai ?: 0.0,
                        biayaOperasional = r.biayaOperasional ?: 0.0,
                        biayaOperasionalTunai = r.biayaOperasionalTunai ?: 0.0,
                        biayaOperasionalNonTunai = r.biayaOperasionalNonTunai ?: 0.0,
                        returJual = r.returJual ?: 0.0,
                        returJualTunai = r.returJualTunai ?: 0.0,
                        totalTunai = r.tunai ?: 0.0,
                        totalNonTunai = r.nonTunai ?: 0.0,
                        selisih = r.selisih ?: 0.0,
                        isSynced = 1
                    )
                )
            }
            // The remote was asked with calculate=false, so any recalculation happens here, over
            // every local row for the date, including rows the remote did not return.
            if (calculate) {
                dao.selectByDate(date).forEach { r ->
                    val userId = r.userId
                    val tanggal = r.tanggal
                    val jual = dao.sumJual(tanggal, userId) ?: 0.0
                    val jualTunai = dao.sumJualTunai(tanggal, userId) ?: 0.0
                    val jualNonTunai = dao.sumJualNonTunai(tanggal, userId) ?: 0.0
                    val jualKredit = dao.sumJualKredit(tanggal, userId) ?: 0.0
                    val piutang = dao.sumPiutang(tanggal, userId) ?: 0.0
                    val piutangTunai = dao.sumPiutangTunai(tanggal, userId) ?: 0.0
                    val piutangNonTunai = dao.sumPiutangNonTunai(tanggal, userId) ?: 0.0
                    val beli = dao.sumBeli(tanggal, userId) ?: 0.0
                    val beliTunai = dao.sumBeliTunai(tanggal, userId) ?: 0.0
                    val beliNonTunai = dao.sumBeliNonTunai(tanggal, userId) ?: 0.0
                    val hutang = dao.sumHutang(tanggal, userId) ?: 0.0
                    val hutangTunai = dao.sumHutangTunai(tanggal, userId) ?: 0.0
                    val hutangNonTunai = dao.sumHutangNonTunai(tanggal, userId) ?: 0.0
                    val biayaOp = dao.sumBiayaOperasional(tanggal, userId) ?: 0.0
                    val biayaOpTunai = dao.sumBiayaOperasionalTunai(tanggal, userId) ?: 0.0
                    val biayaOpNonTunai = dao.sumBiayaOperasionalNonTunai(tanggal, userId) ?: 0.0
                    val returJual = dao.sumReturJual(tanggal, userId) ?: 0.0
                    val returJualTunai = dao.sumReturJualTunai(tanggal, userId) ?: 0.0
                    val returBeli = dao.sumReturBeli(tanggal, userId) ?: 0.0
                    val returBeliTunai = dao.sumReturBeliTunai(tanggal, userId) ?: 0.0
                    val modal = r.modal ?: 0.0
                    val setoran = r.setoran ?: 0.0
                    // Expected cash on hand. Example: modal 100, jualTunai 500, piutangTunai 50,
                    // returBeliTunai 0, beliTunai 200, hutangTunai 0, biayaOpTunai 30,
                    // returJualTunai 20 gives 100+500+50+0-200-0-30-20 = 400.
                    val totalTunai = modal + jualTunai + piutangTunai + returBeliTunai - beliTunai - hutangTunai - biayaOpTunai - returJualTunai
                    // Unlike totalTunai, this leaves out modal and both return amounts.
                    val totalNonTunai = jualNonTunai + piutangNonTunai - beliNonTunai - hutangNonTunai - biayaOpNonTunai
                    // With setoran 380 and totalTunai 400 this gives -20, so a negative value
                    // means the deposit is below the expected cash.
                    val selisih = setoran - totalTunai
                    val updated = r.copy(
                        jual = jual,
                        jualTunai = jualTunai,
                        jualNonTunai = jualNonTunai,
                        jualKredit = jualKredit,
                        piutang = piutang,
                        piutangTunai = piutangTunai,
                        piutangNonTunai = piutangNonTunai,
                        returBeli = returBeli,
                        returBeliTunai = returBeliTunai,
                        beli = beli,
                        beliTunai = beliTunai,
                        beliNonTunai = beliNonTunai,
                        hutang = hutang,
                        hutangTunai = hutangTunai,
                        hutangNonTunai = hutangNonTunai,
                        biayaOperasional = biayaOp,
                        biayaOperasionalTunai = biayaOpTunai,
                        biayaOperasionalNonTunai = biayaOpNonTunai,
                        returJual = returJual,
                        returJualTunai = returJualTunai,
                        totalTunai = totalTunai,
                        totalNonTunai = totalNonTunai,
                        selisih = selisih
                    )
                    // copy does not touch isSynced, so a recalculated row keeps whatever sync flag
                    // it already had.
                    dao.upsert(updated)
                }
            }
            // Re-read after the upserts so the returned models carry the recalculated totals.
            return dao.selectByDate(date).map { it.toModel() }
        }

        // Local-only path, taken when readFromRemote is false or no remote is configured; this
        // list is only iterated, and results are read again at the end.
        val records = dao.selectByDate(date)
        if (calculate) {
            // These println calls write to standard output for every row and every recalculation.
            println("DailyUser Calculate: Found ${records.size} records for date $date")
            records.forEach { r ->
                val userId = r.userId
                val tanggal = r.tanggal
                println("DailyUser Processing: User=$userId, Date=$tanggal")
                val jual = dao.sumJual(tanggal, userId) ?: 0.0
                val jualTunai = dao.sumJualTunai(tanggal, userId) ?: 0.0
                val jualNonTunai = dao.sumJualNonTunai(tanggal, userId) ?: 0.0
                val jualKredit = dao.sumJualKredit(tanggal, userId) ?: 0.0
                println("DailyUser Jual Result: Total=$jual, Tunai=$jualTunai, NonTunai=$jualNonTunai")
                
                val piutang = dao.sumPiutang(tanggal, userId) ?: 0.0
                val piutangTunai = dao.sumPiutangTunai(tanggal, userId) ?: 0.0
                val piutangNonTunai = dao.sumPiutangNonTunai(tanggal, userId) ?: 0.0
                
                val beli = dao.sumBeli(tanggal, userId) ?: 0.0
                val beliTunai = dao.sumBeliTunai(tanggal, userId) ?: 0.0
                val beliNonTunai = dao.sumBeliNonTunai(tanggal, userId) ?: 0.0
                
                val hutang = dao.sumHutang(tanggal, userId) ?: 0.0
                val hutangTunai = dao.sumHutangTunai(tanggal, userId) ?: 0.0
                val hutangNonTunai = dao.sumHutangNonTunai(tanggal, userId) ?: 0.0
                
                val biayaOp = dao.sumBiayaOperasional(tanggal, userId) ?: 0.0
                val biayaOpTunai = dao.sumBiayaOperasionalTunai(tanggal, userId) ?: 0.0
                val biayaOpNonTunai = dao.sumBiayaOperasionalNonTunai(tanggal, userId) ?: 0.0
                
                val returJual = dao.sumReturJual(tanggal, userId) ?: 0.0
                val returJualTunai = dao.sumReturJualTunai(tanggal, userId) ?: 0.0
                val returBeli = dao.sumReturBeli(tanggal, userId) ?: 0.0
                val returBeliTunai = dao.sumReturBeliTunai(tanggal, userId) ?: 0.0
                
                // A null modal or setoran counts as zero in the formulas below but is left
                // unchanged in the stored row.
                val modal = r.modal ?: 0.0
                val setoran = r.setoran ?: 0.0
                
                // Same formulas as the remote branch; a change to one must be made to the other or
                // the two paths will disagree.
                val totalTunai = modal + jualTunai + piutangTunai + returBeliTunai - beliTunai - hutangTunai - biayaOpTunai - returJualTunai
                val totalNonTunai = jualNonTunai + piutangNonTunai - beliNonTunai - hutangNonTunai - biayaOpNonTunai
                val selisih = setoran - totalTunai
                
                println("DailyUser Summary for $userId: Tunai=$totalTunai, Setoran=$setoran, Selisih=$selisih")
                
                val updated = r.copy(
                    jual = jual,
                    jualTunai = jualTunai,
                    jualNonTunai = jualNonTunai,
                    jualKredit = jualKredit,
                    piutang = piutang,
                    piutangTunai = piutangTunai,
                    piutangNonTunai = piutangNonTunai,
                    returBeli = returBeli,
                    returBeliTunai = returBeliTunai,
                    beli = beli,
                    beliTunai = beliTunai,
                    beliNonTunai = beliNonTunai,
                    hutang = hutang,
                    hutangTunai = hutangTunai,
                    hutangNonTunai = hutangNonTunai,
                    biayaOperasional = biayaOp,
                    biayaOperasionalTunai = biayaOpTunai,
                    biayaOperasionalNonTunai = biayaOpNonTunai,
                    returJual = returJual,
                    returJualTunai = returJualTunai,
                    totalTunai = totalTunai,
                    totalNonTunai = totalNonTunai,
                    selisih = selisih
                )
                dao.upsert(updated)
            }
        }
        // Without calculate, this returns the stored rows exactly as they are.
        return dao.selectByDate(date).map { it.toModel() }
    }

    /**
     * Returns true whenever the local save works, whatever the remote outcome.
     */
    override suspend fun postDailyUser(
        id: String,
        tanggal: String,
        userId: String,
        modal: Double?,
        setoran: Double?
    ): Boolean {
        // A null modal or setoran keeps the existing stored value on update, while a new row
        // stores the null as given.
        val isLocalSuccess = try {
            val existing = dao.selectById(id)
            val entityToSave = existing?.copy(
                tanggal = tanggal,
                userId = userId,
                modal = modal ?: existing.modal,
                setoran = setoran ?: existing.setoran
            ) ?: DailyUserEntity(
                id = id,
                tanggal = tanggal,
                userId = userId,
                modal = modal,
                setoran = setoran
            )
            dao.upsert(entityToSave)
            true
        } catch (e: Exception) {
            // Any local failure returns false before the remote is contacted.
            false
        }

        if (!isLocalSuccess) return false

        // A remote exception or a false result leaves the row unsynced, so uploadUnsynced will
        // send it later.
        try {
            if (remoteSource != null) {
                // The remote receives the raw arguments, nulls included, not the merged entity
                // that was saved locally.
                val remoteSuccess = remoteSource.postDailyUser(id, tanggal, userId, modal, setoran)
                if (remoteSuccess) {
                    // The row is marked with status 1 only after the remote reports success.
                    dao.updateSyncStatusDailyUser(id, 1, null)
                }
            }
        } catch (e: Exception) {
            // The local save already succeeded; the record simply stays unsynced.
        }

        return true
    }

    /**
     * Does nothing without a remote source. Rows are posted one at a time in order, and the chunks
     * of 10 only group the loop.
     */
    override suspend fun uploadUnsynced() {
        if (remoteSource == null) return
        val unsynced = dao.selectUnsyncedDailyUser()
        if (unsynced.isEmpty()) return

        var successCount = 0
        for (batch in unsynced.chunked(10)) {
            for (entity in batch) {
                // Each row has its own try, so one failure does not stop the rest. A row for which
                // the remote returns false stays unsynced and is not logged.
                try {
                    val ok = remoteSource.postDailyUser(
                        id = entity.id,
                        tanggal = entity.tanggal,
                        userId = entity.userId,
                        modal = entity.modal,
                        setoran = entity.setoran,
                    )
                    if (ok) {
                        dao.updateSyncStatusDailyUser(
                            entity.id,
                            1,
                            null,
                        )
                        // Only rows the remote accepted are counted.
                        successCount++
                    }
                } catch (e: Exception) {
                    println("Sync DailyUser failed for ${entity.id}: ${e.message}")
                }
            }
        }
        // SyncTracker is told nothing when no row succeeded.
        if (successCount > 0) {
            SyncTracker.addUploaded("DailyUser", successCount)
        }
    }

    override suspend fun getAfter(version: Long): List<RSalesDailyUser> {
        // Reads only local rows, mapped to models; the remote is not consulted here.
        return dao.selectAfter(version).map { it.toModel() }
    }

    /**
     * Uses the highest local version as the cursor for the remote getAfter call, and a null
     * maximum (an empty table) becomes 0. Remote exceptions are not caught here, so they reach the
     * caller.
     */
    override suspend fun downloadDelta() {
        if (remoteSource == null) return
        val lastVersion = dao.getMaxVersion() ?: 0L
        val remoteData = remoteSource.getAfter(lastVersion)
        if (remoteData.isNotEmpty()) {
            // Upsert in batches of 500
            for (batch in remoteData.chunked(500)) {
                for (du in batch) {
                    // Downloaded rows replace local rows with the same id, including unsynced
                    // local edits.
                    dao.upsert(du.toEntity())
                }
            }
            // The count covers every row received, including rows that were already stored
            // locally.
            SyncTracker.addRetrieved("DailyUser", remoteData.size)
        }
    }
}
