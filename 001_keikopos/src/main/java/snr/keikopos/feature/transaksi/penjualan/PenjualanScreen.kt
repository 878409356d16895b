/*
 * Assembles the sales screen: a header with a back button, a progress bar while anything loads,
 * the tab row, the body for the active tab and a toast above it. The dialogs follow, each shown
 * only while its state flag or field is set. Every dialog is built through PenjualanDialog, and
 * its buttons call view-model actions that clear that flag again.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import snr.keikopos.global.ToastMessage
import snr.keikopos.global.formatInputNumber

/**
 * Passing null for cancel drops the dismiss button, but tapping outside still calls onDismiss.
 * okIcon is drawn before the OK label.
 */
@Composable
private fun PenjualanDialog(
    title: String, onDismiss: () -> Unit, onOk: () -> Unit, ok: String, cancel: String? = "Batal",
    okEnabled: Boolean = true, okIcon: @Composable () -> Unit = {}, text: @Composable () -> Unit
) = AlertDialog(
    onDismiss, { TextButton(onOk, enabled = okEnabled) { okIcon(); Text(ok) } },
    dismissButton = cancel?.let { { TextButton(onDismiss) { Text(it) } } }, title = { Text(title) }, text = text
)

@Composable
fun PenjualanScreen(viewModel: PenjualanViewModel, onBack: () -> Unit) {
    val state = viewModel.state
    val resetTransaction = ResetTransaction(viewModel)
    val closeAddCustomer = CloseAddCustomer(viewModel)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onBack) { Text("Kembali") }
                Text("Penjualan")
            }
            if (state.isLoading || state.isHistoryLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The selected tab is the enum's ordinal, and the tabs are drawn from the same
            // entries, so the order and the index always agree. Taps go through onTabChange, which
            // reloads the list tabs.
            PrimaryTabRow(state.activeTab.ordinal) {
                PenjualanTab.entries.forEach { Tab(state.activeTab == it, { viewModel.onTabChange(it) }, text = { Text(it.label) }) }
            }
            when (state.activeTab) {
                PenjualanTab.TRANSACTION -> TransactionPanel(state, viewModel, resetTransaction)
                PenjualanTab.PENDING -> PendingPanel(state, viewModel)
                PenjualanTab.HISTORY -> HistoryPanel(state, viewModel)
            }
        }
        // Drawn last inside the Box, so the toast sits above the panels at the bottom; it is given
        // consumeToast as its callback.
        ToastMessage(state.error, state.errorLevel, viewModel::consumeToast, Modifier.align(Alignment.BottomCenter))
    }

    if (state.showCustomerModal) {
        // Here the OK button opens the add-customer dialog, which also closes this one; Tutup only
        // closes.
        PenjualanDialog(
            "Pilih Pelanggan", viewModel::closeCustomerModal, viewModel::openAddCustomer, " Tambah Pelanggan", "Tutup",
            okIcon = ComposableSingletonsPenjualanContentPanelsKt.customerDialogAddIcon
        ) {
            Column {
                Field(
                    "Cari pelanggan", state.customerSearchQuery, viewModel::onCustomerSearchChange,
                    icon = ComposableSingletonsPenjualanContentPanelsKt.customerSearchFieldIcon
                )
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // Tapping a customer picks it and closes the modal in one step.
                    items(state.customerList, key = { it.kode }) {
                        Text("${it.kode} - ${it.nama}", Modifier.fillMaxWidth().clickable { viewModel.pickCustomer(it) }.padding(8.dp))
                    }
                }
            }
        }
    }
    if (state.showAddCustomerDialog) {
        val input = state.addCustomerInput
        val change = viewModel::onAddCustomerChange
        PenjualanDialog("Tambah Pelanggan", closeAddCustomer, viewModel::saveNewCustomer, "Simpan") {
            Column {
                // Each field sends a copy of the whole input with one field changed; a missing
                // alamat or telp shows as empty.
                Field("Kode", input.kode, { change(input.copy(kode = it)) })
                Field("Nama", input.nama, { change(input.copy(nama = it)) })
                Field("Alamat", input.alamat ?: "", { change(input.copy(alamat = it)) })
                Field("Telepon", input.telp ?: "", { change(input.copy(telp = it)) })
            }
        }
    }
    // The success dialog hides the pending one; newTransaction closes both.
    if (state.showPendingSaveDialog && !state.showSuccessDialog) {
        // Save is disabled while a save is running.
        PenjualanDialog(
            "Simpan Pending", viewModel::closePendingSave, viewModel::confirmPendingSave, "Simpan", okEnabled = !state.isSaving
        ) { Text("Simpan transaksi ${state.noTrx} sebagai pending?") }
    }
    if (state.showSuccessDialog) {
        // The only button and a dismiss both run resetTransaction. The message depends on whether
        // showPendingSaveDialog is still set: a pending save reports pending, otherwise the change
        // is shown, or 0 when there is none.
        PenjualanDialog("Berhasil", resetTransaction, resetTransaction, "Transaksi Baru", null) {
            Text(
                if (state.showPendingSaveDialog) "Transaksi ${state.noTrx} disimpan sebagai pending."
                else "Transaksi ${state.noTrx} tersimpan. Kembali: ${formatInputNumber(state.successChange ?: 0.0)}"
            )
        }
    }
    if (state.voidNoTrx != null) {
        // Lanjut calls confirmVoidReason, which either voids at once or opens the supervisor PIN
        // dialog.
        PenjualanDialog("Batalkan ${state.voidNoTrx}", CloseVoidReason(viewModel), viewModel::confirmVoidReason, "Lanjut") {
            Field("Alasan pembatalan", state.voidReason, OnVoidReasonChange(viewModel))
        }
    }
    if (state.showSupervisorPinDialog) {
        PenjualanDialog("PIN Supervisor", CloseSupervisorPin(viewModel), viewModel::confirmSupervisorPin, "OK") {
            // The PIN is masked. An error replaces the label text and turns the field red until
            // the error is cleared.
            OutlinedTextField(
                state.supervisorPin, OnSupervisorPinChange(viewModel), label = { Text(state.supervisorPinError ?: "PIN") },
                isError = state.supervisorPinError != null, visualTransformation = PasswordVisualTransformation(), singleLine = true
            )
        }
    }
}
