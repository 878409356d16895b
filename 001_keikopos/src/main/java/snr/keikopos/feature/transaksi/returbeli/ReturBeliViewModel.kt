package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.dao.ReturDao
import snr.keikopos.models.ReturHeadModel
import snr.keikopos.util.DateFilter
import snr.keikopos.util.resolveDateRange

/** startDate / endDate are "yyyy-MM-dd", both days included; blank means today. */
data class ReturBeliState(
    val searchTerm: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val list: List<ReturHeadModel> = emptyList()
)

/** Purchase-return history: the returns from startDate to endDate whose noTrx or supplier contain the search term. */
class ReturBeliViewModel(private val returDao: ReturDao) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The running list load; a new filter cancels it, so an older result never replaces a newer one. */
    internal var loadJob: Job? = null

    var state by mutableStateOf(ReturBeliState(startDate = today().toString(), endDate = today().toString()))
        internal set

    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value)
        loadReturns()
    }

    fun onStartDateChange(value: String) {
        state = state.copy(startDate = value)
        loadReturns()
    }

    fun onEndDateChange(value: String) {
        state = state.copy(endDate = value)
        loadReturns()
    }

    /**
     * Reads the list for the current filter. The screen calls it once it is shown, not init: the view
     * model is created during composition, and a list written from another thread before that
     * composition is applied was seen to be missed by it. Every filter change calls it again.
     */
    internal fun loadReturns() {
        val range = resolveDateRange(DateFilter.CUSTOM, today(), state.startDate, state.endDate)
        val search = state.searchTerm.trim()
        loadJob?.cancel()
        loadJob = scope.launch {
            val list = returDao.selectReturBeli(range.from, range.to, search)
            ensureActive()
            state = state.copy(list = list)
        }
    }

    private fun today() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
}
