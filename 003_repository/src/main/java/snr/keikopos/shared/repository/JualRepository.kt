package snr.keikopos.shared.repository

import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PageResult
import snr.keikopos.models.PendingLoadResult

interface JualRepository {
    /** Finished sales whose tanggal lies in [startDate, endDate], newest first; deleted ones too. */
    suspend fun getRecentSales(page: Int, pageSize: Int, search: String, startDate: String, endDate: String): PageResult<JualHeadModel>?
    suspend fun getPendingSales(search: String): List<JualHeadModel>?
    suspend fun getPendingLoad(id: String): PendingLoadResult?
    suspend fun getJualDetails(noTrx: String): List<JualDetailModel>
    /** Stores head and details as a pending (parked) sale, replacing an earlier save of it. */
    suspend fun savePendingTransaction(head: JualHeadModel, details: List<JualDetailModel>)
    /** Stores head and details as a finished sale, replacing an earlier (pending) save of it. */
    suspend fun saveTransaction(head: JualHeadModel, details: List<JualDetailModel>)
    suspend fun deleteTransaction(noTrx: String, voidReason: String)
    suspend fun undeleteTransaction(noTrx: String)
    /** Sends unsynced sales to the remote source; without one it returns at once. */
    suspend fun uploadUnsynced()
}
