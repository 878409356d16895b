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

/** dateFilter is a DateFilter label; startDate / endDate ("yyyy-MM-dd") count only with "Custom". details: the expanded heads' lines, by id. */
data class ReturJualState(
    val searchTerm: String = "",
    val dateFilter: String = DateFilter.TODAY.label,
    val startDate: String = "",
    val endDate: String = "",
    val list: List<ReturHeadModel> = emptyList(),
    val expandedIds: Set<String> = emptySet(),
    val details: Map<String, List<ReturDetailModel>> = emptyMap()
)

/**
 * Sales-return history: the returns of the chosen date range whose noTrx or customer contain the search term.
 * ReturBeliViewModel is this over "Custom" dates, [select]ing purchase returns.
 */
open class ReturJualViewModel(
    private val returDao: ReturDao,
    dateFilter: String = DateFilter.TODAY.label,
    private val select: (String, String, String) -> List<ReturHeadModel> = returDao::selectReturJual
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The running list load; a new filter cancels it, so an older result never replaces a newer one. */
    internal var loadJob: Job? = null

    var state by mutableStateOf(ReturJualState(dateFilter = dateFilter, startDate = today().toString(), endDate = today().toString()))
        internal set

    fun onSearchTermChange(value: String) = reload(state.copy(searchTerm = value))
    fun onDateFilterChange(value: String) = reload(state.copy(dateFilter = value))
    fun onStartDateChange(value: String) = reload(state.copy(startDate = value))
    fun onEndDateChange(value: String) = reload(state.copy(endDate = value))

    private fun reload(filter: ReturJualState) {
        state = filter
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
     * The screen calls it once shown, not init: a list written from another thread before the composition that
     * created the view model is applied was seen to be missed. Every filter change calls it again.
     */
    internal fun loadReturns() {
        val range = resolveDateRange(mapLabelToDateFilter(state.dateFilter), today(), state.startDate, state.endDate)
        val search = state.searchTerm.trim()
        loadJob?.cancel()
        loadJob = scope.launch {
            val list = select(range.from, range.to, search)
            ensureActive()
            state = state.copy(list = list)
        }
    }

    private fun today() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
}
