package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import snr.keikopos.global.ToastMessage
import snr.keikopos.global.formatInputNumber

/**
 * The sales screen: transaction, pending and history tabs, with their dialogs. The first commit's
 * callback objects are made once per view model and passed where they fit.
 */
@Composable
fun PenjualanScreen(viewModel: PenjualanViewModel, onBack: () -> Unit) {
    val state = viewModel.state
    val resetTransaction = remember(viewModel) { ResetTransaction(viewModel) }
    val closeAddCustomer = remember(viewModel) { CloseAddCustomer(viewModel) }
    val closeVoidReason = remember(viewModel) { CloseVoidReason(viewModel) }
    val closeSupervisorPin = remember(viewModel) { CloseSupervisorPin(viewModel) }
    val onVoidReasonChange = remember(viewModel) { OnVoidReasonChange(viewModel) }
    val onSupervisorPinChange = remember(viewModel) { OnSupervisorPinChange(viewModel) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                Text("Penjualan", style = MaterialTheme.typography.titleLarge)
            }
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            PrimaryTabRow(selectedTabIndex = state.activeTab.ordinal) {
                PenjualanTab.entries.forEach { tab ->
                    Tab(
                        selected = state.activeTab == tab,
                        onClick = { viewModel.onTabChange(tab) },
                        text = { Text(tab.label) }
                    )
                }
            }
            when (state.activeTab) {
                PenjualanTab.TRANSACTION -> TransactionPanel(state, viewModel, onReset = resetTransaction)
                PenjualanTab.PENDING -> PendingPanel(state, viewModel)
                PenjualanTab.HISTORY -> HistoryPanel(
                    state = state,
                    onDateFilterChange = remember(viewModel) { OnHistoryDateFilterChange(viewModel) },
                    onStartDateChange = remember(viewModel) { OnHistoryStartDateChange(viewModel) },
                    onEndDateChange = remember(viewModel) { OnHistoryEndDateChange(viewModel) },
                    onSearchChange = viewModel::onHistorySearchChange,
                    onSearchCategoryChange = remember(viewModel) { OnHistorySearchCategoryChange(viewModel) },
                    onExpand = remember(viewModel) { OnHistoryExpand(viewModel) },
                    onReprint = remember(viewModel) { ReprintHistory(viewModel) },
                    onEdit = remember(viewModel) { EditHistory(viewModel) },
                    onDelete = remember(viewModel) { DeleteHistory(viewModel) },
                    onUndelete = remember(viewModel) { UndeleteHistory(viewModel) }
                )
            }
        }
        ToastMessage(
            message = state.error,
            level = state.errorLevel,
            onDismiss = viewModel::consumeToast,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }

    if (state.showCustomerModal) {
        AlertDialog(
            onDismissRequest = viewModel::closeCustomerModal,
            title = { Text("Pilih Pelanggan") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        state.customerSearchQuery, viewModel::onCustomerSearchChange, singleLine = true,
                        label = { Text("Cari pelanggan") },
                        leadingIcon = ComposableSingletonsPenjualanContentPanelsKt.lambda_1738345245
                    )
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        items(state.customerList, key = { it.kode }) { customer ->
                            Text(
                                "${customer.kode} - ${customer.nama}",
                                Modifier.fillMaxWidth().clickable { viewModel.pickCustomer(customer) }.padding(8.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::openAddCustomer) {
                    ComposableSingletonsPenjualanContentPanelsKt.lambda_2058859962()
                    Text(" Tambah Pelanggan")
                }
            },
            dismissButton = { TextButton(onClick = viewModel::closeCustomerModal) { Text("Tutup") } }
        )
    }

    if (state.showAddCustomerDialog) {
        val input = state.addCustomerInput
        AlertDialog(
            onDismissRequest = closeAddCustomer,
            title = { Text("Tambah Pelanggan") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(input.kode, { viewModel.onAddCustomerChange(input.copy(kode = it)) }, label = { Text("Kode") }, singleLine = true)
                    OutlinedTextField(input.nama, { viewModel.onAddCustomerChange(input.copy(nama = it)) }, label = { Text("Nama") }, singleLine = true)
                    OutlinedTextField(input.alamat ?: "", { viewModel.onAddCustomerChange(input.copy(alamat = it)) }, label = { Text("Alamat") }, singleLine = true)
                    OutlinedTextField(input.telp ?: "", { viewModel.onAddCustomerChange(input.copy(telp = it)) }, label = { Text("Telepon") }, singleLine = true)
                }
            },
            confirmButton = { Button(onClick = viewModel::saveNewCustomer) { Text("Simpan") } },
            dismissButton = { TextButton(onClick = closeAddCustomer) { Text("Batal") } }
        )
    }

    // While the success dialog shows, the pending dialog under it stays hidden; newTransaction
    // closes both.
    if (state.showPendingSaveDialog && !state.showSuccessDialog) {
        AlertDialog(
            onDismissRequest = viewModel::closePendingSave,
            title = { Text("Simpan Pending") },
            text = { Text("Simpan transaksi ${state.noTrx} sebagai pending?") },
            confirmButton = { Button(onClick = viewModel::confirmPendingSave, enabled = !state.isSaving) { Text("Simpan") } },
            dismissButton = { TextButton(onClick = viewModel::closePendingSave) { Text("Batal") } }
        )
    }

    if (state.showSuccessDialog) {
        AlertDialog(
            onDismissRequest = resetTransaction,
            title = { Text("Berhasil") },
            text = {
                Text(
                    if (state.showPendingSaveDialog) {
                        "Transaksi ${state.noTrx} disimpan sebagai pending."
                    } else {
                        "Transaksi ${state.noTrx} tersimpan. Kembali: ${formatInputNumber(state.successChange ?: 0.0)}"
                    }
                )
            },
            confirmButton = { Button(onClick = resetTransaction) { Text("Transaksi Baru") } }
        )
    }

    if (state.showVoidReasonDialog) {
        AlertDialog(
            onDismissRequest = closeVoidReason,
            title = { Text("Batalkan ${state.voidNoTrx ?: ""}") },
            text = { OutlinedTextField(state.voidReason, onVoidReasonChange, label = { Text("Alasan pembatalan") }, singleLine = true) },
            confirmButton = { Button(onClick = viewModel::confirmVoidReason) { Text("Lanjut") } },
            dismissButton = { TextButton(onClick = closeVoidReason) { Text("Batal") } }
        )
    }

    if (state.showSupervisorPinDialog) {
        AlertDialog(
            onDismissRequest = closeSupervisorPin,
            title = { Text("PIN Supervisor") },
            text = {
                Column {
                    OutlinedTextField(
                        state.supervisorPin, onSupervisorPinChange, label = { Text("PIN") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(), isError = state.supervisorPinError != null
                    )
                    state.supervisorPinError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { Button(onClick = viewModel::confirmSupervisorPin) { Text("OK") } },
            dismissButton = { TextButton(onClick = closeSupervisorPin) { Text("Batal") } }
        )
    }
}
