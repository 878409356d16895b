package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.AppState
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.JualHeadModel
import snr.keikopos.util.DateFilter

/** Runs [action] on Enter (main or keypad) and keeps the key from the text field. */
private fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    if ((it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyDown) {
        action()
        true
    } else {
        false
    }
}

/** A button showing "label: value" that opens a menu of [options]. */
@Composable
internal fun OptionPicker(label: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text("$label: $value") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = {
                    open = false
                    onPick(option)
                })
            }
        }
    }
}

@Composable
private fun AmountRow(label: String, value: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        val weight = if (bold) FontWeight.Bold else FontWeight.Normal
        Text(label, fontWeight = weight)
        Text(formatInputNumber(value), fontWeight = weight)
    }
}

// ── Transaction tab ──────────────────────────────────────────────────────────
/** Item entry and cart on the left; customer, PPOB types and payment on the right. */
@Composable
internal fun TransactionPanel(state: PenjualanState, viewModel: PenjualanViewModel, onReset: () -> Unit) {
    val kodeFocus = remember { FocusRequester() }
    // A new sale (new noTrx) puts the cursor back into the kode field.
    LaunchedEffect(state.focusTarget, state.noTrx) {
        if (state.focusTarget == PenjualanState.FocusTarget.Kode && AppState.isHardwareKeyboardAvailable()) {
            kodeFocus.requestFocus()
        }
    }
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(0.62f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "No. ${state.noTrx}" + if (state.isEditing) " (edit)" else "",
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.weight(1f))
                OptionPicker("Lokasi", state.lokasiInput ?: state.lokasiDefault, state.lokasi, viewModel::onLokasiChange)
                TextButton(onClick = onReset, content = ComposableSingletonsPenjualanContentPanelsKt.lambda_92242158)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.addItem.kode,
                    onValueChange = viewModel::onKodeChange,
                    label = { Text("Kode barang") },
                    leadingIcon = ComposableSingletonsPenjualanContentPanelsKt.lambda_1856731161,
                    isError = state.kodemErr,
                    singleLine = true,
                    modifier = Modifier.weight(1f).focusRequester(kodeFocus).onEnter(viewModel::addItemByKode)
                )
                OutlinedTextField(
                    value = state.addItem.qty,
                    onValueChange = viewModel::onQtyChange,
                    label = { Text("Qty") },
                    singleLine = true,
                    modifier = Modifier.width(90.dp).onEnter(viewModel::addItemByKode)
                )
                Button(onClick = viewModel::addItemByKode) { Text("Tambah") }
            }
            Card(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
                    if (state.cartItems.isEmpty()) item { Text("Keranjang kosong") }
                    itemsIndexed(state.cartItems) { index, line ->
                        val konversi = line.konversi ?: 1.0
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(line.namaBarang ?: "")
                                Text(
                                    "${line.kodeBarang ?: ""} · ${line.lokasi ?: ""} · @ ${formatInputNumber((line.harga ?: 0.0) * konversi)}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            IconButton(onClick = { viewModel.changeCartQty(index, (line.qty ?: 0.0) - konversi) }) {
                                Icon(Icons.Default.Remove, contentDescription = "Kurangi")
                            }
                            Text(
                                "${formatInputNumber((line.qty ?: 0.0) / konversi)} ${line.satuan ?: ""}",
                                Modifier.width(64.dp),
                                textAlign = TextAlign.Center
                            )
                            IconButton(onClick = { viewModel.changeCartQty(index, (line.qty ?: 0.0) + konversi) }) {
                                Icon(Icons.Default.Add, contentDescription = "Tambah")
                            }
                            Text(formatInputNumber(line.subTotal ?: 0.0), Modifier.width(110.dp))
                            IconButton(onClick = { viewModel.removeCartItem(index) }) {
                                Icon(Icons.Default.Delete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
        Column(
            Modifier.weight(0.38f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CustomerCard(state, viewModel)
            if (state.isPpobExpanded && state.ppobTypes.isNotEmpty()) {
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        ComposableSingletonsPenjualanContentPanelsKt.lambda_1636286045()
                        Spacer(Modifier.width(8.dp))
                        Text("PPOB: " + state.ppobTypes.joinToString { it.second })
                    }
                }
            }
            PaymentCard(state, viewModel)
        }
    }
}

@Composable
private fun CustomerCard(state: PenjualanState, viewModel: PenjualanViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ComposableSingletonsPenjualanContentPanelsKt.lambda_1326158415()
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(state.customerNama, style = MaterialTheme.typography.titleSmall)
                    Text(state.customerKode, style = MaterialTheme.typography.bodySmall)
                }
                IconButton(
                    onClick = viewModel::openCustomerModal,
                    content = ComposableSingletonsPenjualanContentPanelsKt.lambda_1337781432
                )
                IconButton(
                    onClick = viewModel::openAddCustomer,
                    content = ComposableSingletonsPenjualanContentPanelsKt.lambda_1721605712
                )
            }
            val customer = state.customerModel
            if (state.isCustomerInfoExpanded && customer != null) {
                customer.alamat?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                customer.telp?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text("Poin: ${formatInputNumber(state.customerPoint)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun PaymentCard(state: PenjualanState, viewModel: PenjualanViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AmountRow("Subtotal", state.subtotal)
            OutlinedTextField(
                value = state.discAkhirInput, onValueChange = viewModel::onDiscAkhirChange,
                label = { Text("Diskon akhir") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            AmountRow("TOTAL", state.grandTotal, bold = true)
            OutlinedTextField(
                value = state.cashInput, onValueChange = viewModel::onCashChange,
                label = { Text("Tunai") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                leadingIcon = ComposableSingletonsPenjualanContentPanelsKt.lambda_1929486816
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = state.isSplitPayment, onCheckedChange = viewModel::onSplitPaymentChange)
                Text("Kartu / EDC")
            }
            if (state.isSplitPayment) {
                OutlinedTextField(
                    value = state.cardInput, onValueChange = viewModel::onCardChange,
                    label = { Text("Kartu") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                if (state.edcOptions.isNotEmpty()) OptionPicker("EDC", state.selectedEdc, state.edcOptions, viewModel::onEdcChange)
            }
            if (state.customerKode != "000") {
                OutlinedTextField(
                    value = state.pointPayInput, onValueChange = viewModel::onPointPayChange,
                    label = { Text("Bayar poin (saldo ${formatInputNumber(state.customerPoint)})") },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
            }
            if (state.kembali >= 0) {
                AmountRow("Kembali", state.kembali, bold = true)
            } else {
                AmountRow("Kurang", -state.kembali, bold = true)
            }
            if (state.validationError) {
                Text("Pembayaran kurang dari total", color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.savePendingTransaction() }, enabled = !state.isSaving) {
                    ComposableSingletonsPenjualanContentPanelsKt.lambda_422669064()
                    Text("Pending")
                }
                Button(
                    onClick = { viewModel.savePendingTransaction(isPending = false) },
                    enabled = !state.isSaving,
                    modifier = Modifier.weight(1f)
                ) { Text("Bayar & Simpan") }
            }
        }
    }
}

// ── Pending tab ──────────────────────────────────────────────────────────────
@Composable
internal fun PendingPanel(state: PenjualanState, viewModel: PenjualanViewModel) {
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ComposableSingletonsPenjualanContentPanelsKt.lambda_422669064()
            Spacer(Modifier.width(8.dp))
            Text("Transaksi pending", style = MaterialTheme.typography.titleMedium)
        }
        if (state.isHistoryLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.pendingList.isEmpty()) Text("Tidak ada transaksi pending")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(state.pendingList, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        HeadSummary(item, Modifier.weight(1f).padding(end = 16.dp))
                        Button(onClick = {
                            viewModel.loadPendingFromServer(item)
                            viewModel.onTabChange(PenjualanTab.TRANSACTION)
                        }) { Text("Muat") }
                    }
                }
            }
        }
    }
}

@Composable
private fun HeadSummary(item: JualHeadModel, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(item.noTrx, fontWeight = FontWeight.Bold)
        Text(item.tanggal ?: "")
        Text(item.namaCustomer ?: "", Modifier.weight(1f))
        Text(formatInputNumber(item.total ?: 0.0))
    }
}

// ── History tab ──────────────────────────────────────────────────────────────
/** The callbacks are the first commit's callback objects, passed in by PenjualanScreen. */
@Composable
internal fun HistoryPanel(
    state: PenjualanState,
    onDateFilterChange: (String) -> Unit,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchCategoryChange: (String) -> Unit,
    onExpand: (String) -> Unit,
    onReprint: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onUndelete: (Int) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OptionPicker("Tanggal", state.historyDateFilter, DateFilter.labels, onDateFilterChange)
            if (state.historyDateFilter == DateFilter.CUSTOM.label) {
                OutlinedTextField(
                    state.historyStartDate, onStartDateChange, label = { Text("Dari") }, placeholder = { Text("yyyy-MM-dd") },
                    singleLine = true, modifier = Modifier.width(170.dp)
                )
                OutlinedTextField(
                    state.historyEndDate, onEndDateChange, label = { Text("Sampai") }, placeholder = { Text("yyyy-MM-dd") },
                    singleLine = true, modifier = Modifier.width(170.dp)
                )
            }
            OutlinedTextField(
                state.historySearchQuery, onSearchChange, label = { Text("Cari") }, singleLine = true,
                leadingIcon = ComposableSingletonsPenjualanContentPanelsKt.lambda_1298619634,
                modifier = Modifier.weight(1f)
            )
            OptionPicker("Kategori", state.historySearchCategory, HISTORY_SEARCH_CATEGORIES, onSearchCategoryChange)
        }
        if (state.isHistoryLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        val rows = state.visibleHistory
        if (rows.isEmpty()) Text("Tidak ada transaksi")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(rows, key = { it.value.id }) { (index, item) ->
                val expanded = state.expandedHistoryId == item.id
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { onExpand(item.id) }) {
                            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = "Detail")
                        }
                        HeadSummary(item, Modifier.weight(1f))
                        if (item.isDeleted) {
                            Text(
                                "BATAL: ${item.voidReason ?: ""}", color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(horizontal = 8.dp)
                            )
                        }
                        IconButton(onClick = { onReprint(index) }) { Icon(Icons.Default.Print, contentDescription = "Cetak ulang") }
                        if (item.isDeleted) {
                            IconButton(onClick = { onUndelete(index) }) { Icon(Icons.Default.Restore, contentDescription = "Pulihkan") }
                        } else {
                            IconButton(onClick = { onEdit(index) }) { Icon(Icons.Default.Edit, contentDescription = "Ubah") }
                            IconButton(onClick = { onDelete(index) }) {
                                Icon(Icons.Default.Delete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    if (expanded) {
                        Column(Modifier.padding(start = 56.dp, end = 8.dp, bottom = 8.dp)) {
                            state.historyDetails[item.id].orEmpty().forEach { d ->
                                val konversi = d.konversi ?: 1.0
                                Row {
                                    Text(d.namaBarang ?: "", Modifier.weight(1f))
                                    Text(
                                        "${formatInputNumber((d.qty ?: 0.0) / konversi)} ${d.satuan ?: ""} x " +
                                            formatInputNumber((d.harga ?: 0.0) * konversi),
                                        Modifier.width(200.dp)
                                    )
                                    Text(formatInputNumber(d.subTotal ?: 0.0), Modifier.width(110.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
