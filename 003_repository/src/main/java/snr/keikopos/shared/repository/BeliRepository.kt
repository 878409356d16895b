package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.PageResult

interface BeliRepository {
    /** The stored purchase heads, re-emitted after every write. */
    val beliHeadFlow: Flow<List<BeliHeadModel>>
    /** Purchases in [startDate, endDate] matching [search] (noTrx or supplier), one page. */
    suspend fun getRecentPurchases(page: Int, pageSize: Int, search: String, startDate: String, endDate: String): PageResult<BeliHeadModel>?
    suspend fun getBeliDetails(noTrx: String): List<BeliDetailModel>
    /** Stores head, details and the pending barang / multi-price updates in one transaction. */
    suspend fun saveTransaction(
        header: BeliHeadModel,
        details: List<BeliDetailModel>,
        barangUpdates: List<BarangModel>?,
        barangMultiPriceUpdates: List<BarangMultiPriceModel>?,
    )
    suspend fun deleteTransaction(noTrx: String)
    suspend fun undeleteTransaction(noTrx: String)
    /** Sends unsynced purchases to the remote source; without one it returns at once. */
    suspend fun uploadUnsynced()
}
