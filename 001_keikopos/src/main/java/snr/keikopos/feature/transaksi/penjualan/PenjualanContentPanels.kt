/*
 * Draws the three tab bodies of the sales screen (entry, pending list and history) from a
 * PenjualanState snapshot, and sends every click, edit and Enter key to PenjualanViewModel
 * extension functions. Apart from a dropdown's open flag and the kode field's focus requester, the
 * panels hold nothing of their own: what they show comes from state, and what they change goes
 * through the view model. Small shared pieces (onEnter, Field, OptionPicker, Act, HeadRow) keep
 * inputs and rows uniform across the panels.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import snr.keikopos.feature.transaksi.penjualan.ComposableSingletonsPenjualanContentPanelsKt as PanelIcons
import snr.keikopos.global.AppState
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.JualHeadModel
import snr.keikopos.util.DateFilter

/**
 * Runs in the preview pass, before the focused text field sees the key. It returns true only for
 * an Enter or keypad Enter key-down, so that press is consumed while the matching key-up passes
 * through untouched.
 */
private fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    val enter = (it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyDown
    if (enter) action()
    enter
}

@Composable
internal fun Field(
    label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null, isError: Boolean = false
) = OutlinedTextField(value, onChange, modifier, label = { Text(label) }, leadingIcon = icon, isError = isError, singleLine = true)

/**
 * The menu's open flag is local to this composable. Picking an option closes the menu first and
 * then reports the choice; dismissing the menu reports nothing.
 */
@Composable
internal fun OptionPicker(label: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }) { Text("$label: $value") }
        DropdownMenu(open, { open = false }) {
            options.forEach { DropdownMenuItem({ Text(it) }, { open = false; onPick(it) }) }
        }
    }
}

@Composable
private fun Act(text: String, onClick: () -> Unit) = TextButton(onClick) { Text(text) }

@Composable
internal fun TransactionPanel(state: PenjualanState, viewModel: PenjualanViewModel, onReset: () -> Unit) {
    val kodeFocus = remember { FocusRequester() }
    // A new sale (new noTrx) puts the cursor back into the kode field.
    LaunchedEffect(state.noTrx) { if (AppState.isHardwareKeyboardAvailable()) kodeFocus.requestFocus() }
    // The left column takes 62% of the width for entry and the cart, and the right column takes
    // 38% for customer and payment.
    Row(Modifier.padding(8.dp)) {
        Column(Modifier.weight(0.62f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("No. ${state.noTrx}" + if (state.isEditing) " (edit)" else "", Modifier.weight(1f))
                // Shows the chosen lokasi, or lokasiDefault until one is picked; addItemByKode
                // uses the same fallback for new cart lines.
                OptionPicker("Lokasi", state.lokasiInput ?: state.lokasiDefault, state.lokasi, viewModel::onLokasiChange)
                TextButton(onReset, content = PanelIcons.resetButtonContent)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Enter in the kode field, Enter in the qty field and the Tambah button all run
                // the same addItemByKode.
                val add = viewModel::addItemByKode
                Field(
                    "Kode barang", state.addItem.kode, viewModel::onKodeChange, Modifier.weight(1f).focusRequester(kodeFocus).onEnter(add),
                    PanelIcons.kodeIcon, state.kodeErr
                )
                Field("Qty", state.addItem.qty, viewModel::onQtyChange, Modifier.width(90.dp).onEnter(add))
                Button(add) { Text("Tambah") }
            }
            LazyColumn {
                // Cart qty is stored in base units and harga per base unit, so each row converts
                // to its own satuan. With konversi 12, qty 24 and harga 500, the row shows @ 6000
                // and 2, and the + button asks for 36.
                itemsIndexed(state.cartItems) { index, line ->
                    val konversi = line.konversi ?: 1.0
                    val qty = line.qty ?: 0.0
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${line.namaBarang} @ ${formatInputNumber((line.harga ?: 0.0) * konversi)}", Modifier.weight(1f))
                        // Minus steps down one satuan. At exactly one satuan the request is 0,
                        // which changeCartQty ignores, so the line stays until Hapus removes it.
                        Act("-") { viewModel.changeCartQty(index, qty - konversi) }
                        Text("${formatInputNumber(qty / konversi)} ${line.satuan ?: ""}")
                        Act("+") { viewModel.changeCartQty(index, qty + konversi) }
                        Text(formatInputNumber(line.subTotal ?: 0.0), Modifier.width(100.dp))
                        Act("Hapus") { viewModel.removeCartItem(index) }
                    }
                }
            }
        }
        Column(Modifier.weight(0.38f).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PanelIcons.customerIcon()
                Text("${state.customerKode} ${state.customerNama}", Modifier.weight(1f))
                IconButton(viewModel::openCustomerModal, content = PanelIcons.customerSearchIcon)
                IconButton(viewModel::openAddCustomer, content = PanelIcons.addCustomerIcon)
            }
            val customer = state.customerModel
            // Address, phone and points appear only when the info is expanded and a full customer
            // record is loaded.
            if (state.isCustomerInfoExpanded && customer != null) {
                Text("${customer.alamat ?: ""} ${customer.telp ?: ""} Poin: ${formatInputNumber(state.customerPoint)}")
            }
            if (state.isPpobExpanded && state.ppobTypes.isNotEmpty()) Row {
                PanelIcons.ppobIcon()
                Text("PPOB: " + state.ppobTypes.joinToString { it.second })
            }
            Text("Subtotal: ${formatInputNumber(state.subtotal)}")
            Field("Diskon akhir", state.discAkhirInput, viewModel::onDiscAkhirChange)
            Text("TOTAL: ${formatInputNumber(state.grandTotal)}")
            Field("Tunai", state.cashInput, viewModel::onCashChange, icon = PanelIcons.cashIcon, isError = state.validationError)
            Field("Kartu", state.cardInput, viewModel::onCardChange)
            if (state.edcOptions.isNotEmpty()) OptionPicker("EDC", state.selectedEdc.ifEmpty { "-" }, state.edcOptions, viewModel::onEdcChange)
            // Point payment is offered for every customer except kode 000.
            if (state.customerKode != "000") {
                Field("Bayar poin (saldo ${formatInputNumber(state.customerPoint)})", state.pointPayInput, viewModel::onPointPayChange)
            }
            // A negative kembali means the payment is short. The sign picks the label and the
            // amount is shown without it, so -2500 shows Kurang with 2500.
            Text((if (state.kembali >= 0) "Kembali: " else "Kurang: ") + formatInputNumber(abs(state.kembali)))
            Row {
                // Both save buttons are disabled while isSaving is set, so a second tap on them
                // cannot start another save.
                OutlinedButton({ viewModel.savePendingTransaction() }, enabled = !state.isSaving) {
                    PanelIcons.pendingIcon()
                    Text("Pending")
                }
                // The Pending button keeps savePendingTransaction's default isPending; this button
                // passes false to save the sale as paid.
                Button({ viewModel.savePendingTransaction(isPending = false) }, enabled = !state.isSaving) { Text("Bayar & Simpan") }
            }
        }
    }
}

/**
 * Draws one summary line per sale header, with a row-scoped slot where each panel places its own
 * action buttons.
 */
@Composable
private fun HeadRow(item: JualHeadModel, actions: @Composable RowScope.() -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${item.noTrx}  ${item.tanggal}  ${item.namaCustomer}  ${formatInputNumber(item.total ?: 0.0)}", Modifier.weight(1f))
        actions()
    }

@Composable
internal fun PendingPanel(state: PenjualanState, viewModel: PenjualanViewModel) = LazyColumn(Modifier.padding(8.dp)) {
    items(state.pendingList, key = { it.id }) { item ->
        HeadRow(item) {
            // Loads the pending sale into the entry form, then shows the transaction tab;
            // switching to that tab reloads no list.
            Act("Muat") {
                viewModel.loadPendingFromServer(item)
                viewModel.onTabChange(PenjualanTab.TRANSACTION)
            }
        }
    }
}

@Composable
internal fun HistoryPanel(state: PenjualanState, viewModel: PenjualanViewModel) = Column(Modifier.padding(8.dp)) {
    // The row callbacks are built once per composition from the view model. Rows call expand with
    // an id and the other callbacks with an index.
    val expand = OnHistoryExpand(viewModel)
    val reprint = ReprintHistory(viewModel)
    val edit = EditHistory(viewModel)
    val delete = DeleteHistory(viewModel)
    val undelete = UndeleteHistory(viewModel)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OptionPicker("Tanggal", state.historyDateFilter, DateFilter.labels, OnHistoryDateFilterChange(viewModel))
        // The start and end date fields appear only while the Custom filter is chosen.
        if (state.historyDateFilter == DateFilter.CUSTOM.label) {
            Field("Dari (yyyy-MM-dd)", state.historyStartDate, OnHistoryStartDateChange(viewModel))
            Field("Sampai", state.historyEndDate, OnHistoryEndDateChange(viewModel))
        }
        Field("Cari", state.historySearchQuery, viewModel::onHistorySearchChange, Modifier.weight(1f), PanelIcons.historySearchIcon)
        OptionPicker("Kategori", state.historySearchCategory, HISTORY_SEARCH_CATEGORIES, OnHistorySearchCategoryChange(viewModel))
    }
    LazyColumn {
        // Each entry carries its own index next to the sale. That index, not the row's position on
        // screen, is what reprint, edit, delete and restore receive.
        items(state.visibleHistory, key = { it.value.id }) { (index, item) ->
            HeadRow(item) {
                if (item.isDeleted) Text("BATAL: ${item.voidReason}")
                Act("Detail") { expand(item.id) }
                Act("Cetak") { reprint(index) }
                // A voided sale offers only restore; a live sale offers edit and delete.
                if (item.isDeleted) {
                    Act("Pulihkan") { undelete(index) }
                } else {
                    Act("Ubah") { edit(index) }
                    Act("Hapus") { delete(index) }
                }
            }
            // Details appear only under the expanded row, and only once they are cached in
            // historyDetails. Quantities are divided by konversi so they read in the line's
            // satuan.
            if (state.expandedHistoryId == item.id) state.historyDetails[item.id].orEmpty().forEach { d ->
                val konversi = d.konversi ?: 1.0
                Text("    ${d.namaBarang}  ${formatInputNumber((d.qty ?: 0.0) / konversi)} ${d.satuan ?: ""}  ${formatInputNumber(d.subTotal ?: 0.0)}")
            }
        }
    }
}
