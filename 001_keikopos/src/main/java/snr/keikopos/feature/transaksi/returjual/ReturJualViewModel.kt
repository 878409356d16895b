package snr.keikopos.feature.transaksi.returjual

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
import snr.keikopos.models.ReturDetailModel
import snr.keikopos.models.ReturHeadModel
import snr.keikopos.util.DateFilter
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * dateFilter is a DateFilter label; startDate / endDate ("yyyy-MM-dd") count only with "Custom".
 * details holds the lines of the expanded returns, by head id.
 */
data class ReturJualState(
    val searchTerm: String = "",
    val dateFilter: String = DateFilter.TODAY.label,
    val startDate: String = "",
    val endDate: String = "",
    val list: List<ReturHeadModel> = emptyList(),
    val expandedIds: Set<String> = emptySet(),
    val details: Map<String, List<ReturDetailModel>> = emptyMap()
)

/** Sales-return history: the returns of the chosen date range whose noTrx or customer contain the search term. */
class ReturJualViewModel(private val returDao: ReturDao) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The running list load; a new filter cancels it, so an older result never replaces a newer one. */
    internal var loadJob: Job? = null

    var state by mutableStateOf(ReturJualState(startDate = today().toString(), endDate = today().toString()))
        internal set

    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value)
        loadReturns()
    }

    fun onDateFilterChange(value: String) {
        state = state.copy(dateFilter = value)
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

    /** Shows or hides the lines of return [id]; they are read when it is first expanded. */
    fun onToggleExpand(id: String) {
        if (id in state.expandedIds) {
            state = state.copy(expandedIds = state.expandedIds - id)
            return
        }
        scope.launch {
            val lines = state.details[id] ?: returDao.selectReturJualDetail(id)
            state = state.copy(expandedIds = state.expandedIds + id, details = state.details + (id to lines))
        }
    }

    /**
     * Reads the list for the current filter. The screen calls it once it is shown, not init: the view
     * model is created during composition, and a list written from another thread before that
     * composition is applied was seen to be missed by it. Every filter change calls it again.
     */
    internal fun loadReturns() {
        val range = resolveDateRange(mapLabelToDateFilter(state.dateFilter), today(), state.startDate, state.endDate)
        val search = state.searchTerm.trim()
        loadJob?.cancel()
        loadJob = scope.launch {
            val list = returDao.selectReturJual(range.from, range.to, search)
            ensureActive()
            state = state.copy(list = list)
        }
    }

    private fun today() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
}
