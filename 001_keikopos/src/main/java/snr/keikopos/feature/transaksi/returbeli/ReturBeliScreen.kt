package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.cancel
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.formatInputNumber

/** Purchase-return history: search and start / end dates. */
@Composable
fun ReturBeliScreen(onBack: () -> Unit) {
    val viewModel = remember { ReturBeliViewModel(DatabaseHelper.database.returDao()) }
    LaunchedEffect(viewModel) { viewModel.loadReturns() }
    DisposableEffect(viewModel) { onDispose { viewModel.scope.cancel() } }
    val onSearchTermChange = remember(viewModel) { ReturBeliSearchTermChange(viewModel) }
    val onStartDateChange = remember(viewModel) { ReturBeliStartDateChange(viewModel) }
    val onEndDateChange = remember(viewModel) { ReturBeliEndDateChange(viewModel) }
    val state = viewModel.state

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
            Text("Retur Beli", style = MaterialTheme.typography.headlineSmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                state.searchTerm, onSearchTermChange, label = { Text("Cari no. transaksi / supplier") },
                singleLine = true, modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                state.startDate, onStartDateChange, label = { Text("Dari (yyyy-MM-dd)") },
                singleLine = true, modifier = Modifier.width(180.dp)
            )
            OutlinedTextField(
                state.endDate, onEndDateChange, label = { Text("Sampai (yyyy-MM-dd)") },
                singleLine = true, modifier = Modifier.width(180.dp)
            )
        }
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            Text("No. Transaksi", Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
            Text("Tanggal", Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
            Text("Supplier", Modifier.weight(2f), fontWeight = FontWeight.Bold)
            Text("Total", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text("Tunai", Modifier.weight(1f), fontWeight = FontWeight.Bold)
        }
        HorizontalDivider()
        if (state.list.isEmpty()) {
            Text("Tidak ada retur beli pada periode ini", Modifier.padding(8.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.list, key = { it.id }) { retur ->
                Row(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text(retur.noTrx, Modifier.weight(1.5f))
                    Text(retur.tanggal, Modifier.weight(1.5f))
                    Text(listOfNotNull(retur.kode, retur.nama).joinToString(" - "), Modifier.weight(2f))
                    Text(formatInputNumber(retur.total ?: 0.0), Modifier.weight(1f))
                    Text(formatInputNumber(retur.tunai ?: 0.0), Modifier.weight(1f))
                }
                HorizontalDivider()
            }
        }
    }
}
