/*
 * Draws a return history: a search field, optional date filter, a header row and one row per
 * return head. The screen sends every edit through callbacks to a ReturJualViewModel and redraws
 * from its Compose-observed state. Loading starts once the screen is shown, and leaving the screen
 * cancels the view model's coroutine scope. The sales screen passes a date-filter callback, which
 * turns on the dropdown and each head's expandable lines. The purchase screen omits it.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.cancel
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.master.Cells
import snr.keikopos.feature.master.ScreenTitle
import snr.keikopos.global.formatInputNumber
import snr.keikopos.util.DateFilter

/** Sales-return history: search, date filter (start / end dates with "Custom"), rows expanding to their lines. */
@Composable
fun ReturJualScreen(onBack: () -> Unit) {
    // Kept across recompositions. A new one is built when the screen enters the composition again,
    // because its scope is cancelled on dispose.
    val viewModel = remember { ReturJualViewModel(DatabaseHelper.database.returDao()) }
    ReturHistory(
        "Retur Jual", "Customer", viewModel, onBack, remember(viewModel) { OnSearchTermChangeRef(viewModel) },
        remember(viewModel) { OnStartDateChangeRef(viewModel) }, remember(viewModel) { OnEndDateChangeRef(viewModel) },
        remember(viewModel) { OnDateFilterChangeRef(viewModel) }
    )
}

/**
 * Five column weights for the head rows, matching the five header labels.
 */
private val headWeights = listOf(1.5f, 1.5f, 2f, 1f, 1f)
/**
 * Five column weights for the detail lines: code, name, qty, price, subtotal.
 */
private val lineWeights = listOf(1f, 2f, 1f, 1f, 1f)

/**
 * A return history (Retur Beli's too): search, start / end dates with "Custom", the heads. Given [onDateFilterChange]
 * (sales returns) it adds the date filter and each head's eye icon showing its lines.
 */
@Composable
internal fun ReturHistory(
    title: String, party: String, viewModel: ReturJualViewModel, onBack: () -> Unit, onSearchTermChange: (String) -> Unit,
    onStartDateChange: (String) -> Unit, onEndDateChange: (String) -> Unit, onDateFilterChange: ((String) -> Unit)? = null
) {
    // Loads once per view model, after the screen is shown.
    LaunchedEffect(viewModel) { viewModel.loadReturns() }
    // After this the view model's launches do nothing, so it must not outlive the screen.
    DisposableEffect(viewModel) { onDispose { viewModel.scope.cancel() } }
    // state is a mutableStateOf, so each copy the view model writes recomposes the screen.
    val state = viewModel.state
    // Only the sales history gets the date filter and expandable rows.
    val jual = onDateFilterChange != null
    // Open state of the filter dropdown. It is local UI state, not part of the view model.
    var filterMenuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenTitle(title, onBack)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label follows party, e.g. "Cari no. transaksi / supplier".
            OutlinedTextField(state.searchTerm, onSearchTermChange, Modifier.weight(1f), label = { Text("Cari no. transaksi / ${party.lowercase()}") }, singleLine = true)
            if (onDateFilterChange != null) Box {
                OutlinedButton({ filterMenuOpen = true }, Modifier.width(160.dp)) { Text(state.dateFilter) }
                DropdownMenu(filterMenuOpen, { filterMenuOpen = false }) {
                    DateFilter.labels.forEach { label ->
                        DropdownMenuItem({ Text(label) }, {
                            // The menu closes before the filter is applied.
                            filterMenuOpen = false
                            onDateFilterChange(label)
                        })
                    }
                }
            }
            // The date fields show only for "Custom". The purchase history starts on "Custom" and
            // has no dropdown to leave it, so its fields are always visible.
            if (state.dateFilter == DateFilter.CUSTOM.label) {
                OutlinedTextField(state.startDate, onStartDateChange, Modifier.width(180.dp), label = { Text("Dari (yyyy-MM-dd)") }, singleLine = true)
                OutlinedTextField(state.endDate, onEndDateChange, Modifier.width(180.dp), label = { Text("Sampai (yyyy-MM-dd)") }, singleLine = true)
            }
        }
        // In sales mode, a 48dp empty box sits at the end of the header, where the rows put their
        // eye button.
        Cells(listOf("No. Transaksi", "Tanggal", party, "Total", "Tunai"), headWeights, bold = true) { if (jual) Box(Modifier.width(48.dp)) }
        HorizontalDivider()
        LazyColumn {
            // Items are keyed by head id, so ids must be unique within the list.
            items(state.list, key = { it.id }) { retur ->
                val isExpanded = retur.id in state.expandedIds
                // Drops a null kode or nama. Kode "C01" with no nama shows "C01", and both null
                // gives "".
                val who = listOfNotNull(retur.kode, retur.nama).joinToString(" - ")
                // Null amounts show as "0"; 15000.0 shows as "15.000".
                Cells(listOf(retur.noTrx, retur.tanggal, who, formatInputNumber(retur.total ?: 0.0), formatInputNumber(retur.tunai ?: 0.0)), headWeights) {
                    // The view model reads a head's lines only on its first expand and reuses them
                    // afterwards.
                    if (jual) IconButton({ viewModel.onToggleExpand(retur.id) }) { ReturJualHistoryVisibilityIcon(isExpanded) }
                }
                // expandedIds only gains ids through the eye button, so only the sales history
                // ever expands.
                if (isExpanded) Column(Modifier.padding(start = 24.dp)) {
                    Cells(listOf("Detail ${retur.noTrx}"), listOf(1f), bold = true) {
                        // A second toggle in the detail header, so a long list can be collapsed
                        // from its top.
                        IconButton({ viewModel.onToggleExpand(retur.id) }) { ReturJualHistoryVisibilityIconDetail(isExpanded) }
                    }
                    // The view model stores lines and expanded id in the same copy. orEmpty still
                    // shows nothing if an id has no lines.
                    state.details[retur.id].orEmpty().forEach {
                        // Quantity plus unit, e.g. 1.5 with "KG" gives "1,5 KG", and a null unit
                        // leaves a trailing space.
                        val qty = "${formatInputNumber(it.qty ?: 0.0)} ${it.satuan ?: ""}"
                        Cells(listOf(it.kodeBarang ?: "", it.namaBarang ?: "", qty, formatInputNumber(it.harga ?: 0.0), formatInputNumber(it.subTotal ?: 0.0)), lineWeights)
                    }
                }
                // One divider per head, below its lines when it is expanded.
                HorizontalDivider()
            }
        }
    }
}
