package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.cancel
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.formatInputNumber
import snr.keikopos.util.DateFilter

/** Sales-return history: search, date filter (start / end dates with "Custom"), rows expanding to their lines. */
@Composable
fun ReturJualScreen(onBack: () -> Unit) {
    val viewModel = remember { ReturJualViewModel(DatabaseHelper.database.returDao()) }
    LaunchedEffect(viewModel) { viewModel.loadReturns() }
    DisposableEffect(viewModel) { onDispose { viewModel.scope.cancel() } }
    val onSearchTermChange = remember(viewModel) { OnSearchTermChangeRef(viewModel) }
    val onDateFilterChange = remember(viewModel) { OnDateFilterChangeRef(viewModel) }
    val onStartDateChange = remember(viewModel) { OnStartDateChangeRef(viewModel) }
    val onEndDateChange = remember(viewModel) { OnEndDateChangeRef(viewModel) }
    val state = viewModel.state
    var filterMenuOpen by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
            Text("Retur Jual", style = MaterialTheme.typography.headlineSmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                state.searchTerm, onSearchTermChange, label = { Text("Cari no. transaksi / customer") },
                singleLine = true, modifier = Modifier.weight(1f)
            )
            Box {
                OutlinedButton(onClick = { filterMenuOpen = true }, modifier = Modifier.width(160.dp)) {
                    Text(state.dateFilter, Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                }
                DropdownMenu(expanded = filterMenuOpen, onDismissRequest = { filterMenuOpen = false }) {
                    DateFilter.labels.forEach { label ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            filterMenuOpen = false
                            onDateFilterChange(label)
                        })
                    }
                }
            }
            if (state.dateFilter == DateFilter.CUSTOM.label) {
                OutlinedTextField(
                    state.startDate, onStartDateChange, label = { Text("Dari (yyyy-MM-dd)") },
                    singleLine = true, modifier = Modifier.width(180.dp)
                )
                OutlinedTextField(
                    state.endDate, onEndDateChange, label = { Text("Sampai (yyyy-MM-dd)") },
                    singleLine = true, modifier = Modifier.width(180.dp)
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            Text("No. Transaksi", Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
            Text("Tanggal", Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
            Text("Customer", Modifier.weight(2f), fontWeight = FontWeight.Bold)
            Text("Total", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text("Tunai", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Box(Modifier.width(48.dp))
        }
        HorizontalDivider()
        if (state.list.isEmpty()) {
            Text("Tidak ada retur jual pada periode ini", Modifier.padding(8.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.list, key = { it.id }) { retur ->
                val isExpanded = retur.id in state.expandedIds
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(retur.noTrx, Modifier.weight(1.5f))
                    Text(retur.tanggal, Modifier.weight(1.5f))
                    Text(listOfNotNull(retur.kode, retur.nama).joinToString(" - "), Modifier.weight(2f))
                    Text(formatInputNumber(retur.total ?: 0.0), Modifier.weight(1f))
                    Text(formatInputNumber(retur.tunai ?: 0.0), Modifier.weight(1f))
                    IconButton(onClick = { viewModel.onToggleExpand(retur.id) }) {
                        ReturJualHistoryVisibilityIcon(isExpanded = isExpanded)
                    }
                }
                if (isExpanded) {
                    Column(
                        Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp, bottom = 8.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Detail ${retur.noTrx}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            IconButton(onClick = { viewModel.onToggleExpand(retur.id) }) {
                                ReturJualHistoryVisibilityIconDetail(isExpanded = isExpanded)
                            }
                        }
                        val lines = state.details[retur.id].orEmpty()
                        if (lines.isEmpty()) Text("Tidak ada barang")
                        lines.forEach { line ->
                            Row(Modifier.fillMaxWidth()) {
                                Text(line.kodeBarang ?: "", Modifier.weight(1f))
                                Text(line.namaBarang ?: "", Modifier.weight(2f))
                                Text("${formatInputNumber(line.qty ?: 0.0)} ${line.satuan ?: ""}", Modifier.weight(1f))
                                Text(formatInputNumber(line.harga ?: 0.0), Modifier.weight(1f))
                                Text(formatInputNumber(line.subTotal ?: 0.0), Modifier.weight(1f))
                            }
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
