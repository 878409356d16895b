/*
 * Draws the purchase screen from a PembelianViewModel's state. A header switches between an entry
 * view and a history view, and dialogs are layered on top according to boolean flags in that
 * state. Almost every action goes to a view-model function; only the add-barang dialog saves
 * through the repository itself. The entry view steers keyboard focus with FocusRequesters picked
 * by FocusTarget and with Enter-key handlers. Cart lines are shown converted from base units to
 * the bought unit. Small private helpers (Btn, Field, Dlg, Choice, NumberField, Line) keep the
 * layouts short.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastMessage
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.DateFilter
import snr.keikopos.util.DateTimeUtils

/**
 * Column titles shared by the cart list and the history detail dialog. The order must match the
 * seven cells built by line().
 */
private val LINE_HEAD = listOf("Kode", "Nama", "Qty", "Satuan", "HPP", "Diskon", "Subtotal")

@Composable
fun PembelianScreen(vm: PembelianViewModel, onBack: () -> Unit) {
    val s = vm.state
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Line {
                Btn("Kembali", onClick = onBack)
                Text(if (s.isHistoryView) "Riwayat Pembelian" else "Pembelian ${s.beliHead.noTrx ?: ""}")
                Btn(if (s.isHistoryView) "Transaksi Baru" else "Riwayat") { vm.toggleView() }
            }
            if (s.isHistoryView) HistoryView(vm, s) else EntryView(vm, s)
        }
        // Aligned to the bottom of the Box, so the toast draws over whichever view is showing.
        // consumeToast is passed to it as the callback.
        ToastMessage(s.toastMessage, s.toastLevel, vm::consumeToast, Modifier.align(Alignment.BottomCenter))
    }

    // Filters the already-loaded listSupplier in memory, case-insensitively, on "kode nama". An
    // empty query matches every supplier because contains("") is true.
    if (s.showFindSupplierModal) FindDialog("Cari Supplier", { vm.closeFindSupplier() },
        { q -> s.listSupplier.filter { "${it.kode} ${it.nama}".contains(q, true) } }, { "${it.kode} - ${it.nama}" }
    ) { vm.onSupplierSelected(it) }
    // Barang search asks the repository on every query. FindDialog runs the query on the IO
    // dispatcher.
    if (s.showFindBarangModal) FindDialog("Cari Barang", { vm.closeFindBarang() }, { vm.barangRepository.getBarangList(it) },
        { "${it.kode} - ${it.nama}" }) { vm.onBarangSelected(it) }
    // A null notFoundKode, as when the dialog is opened from "Barang Baru", leaves the kode field
    // empty.
    if (s.showAddBarangModal) AddBarangDialog(vm, s.notFoundKode ?: "")
    if (s.showPriceUpdateModal) PriceUpdateDialog(vm, s)
    if (s.showEditItemModal) EditItemDialog(vm, s)
    if (s.isHistoryDetailOpen) DetailDialog(vm, s)
    if (s.authState.isAuthOpen) AuthDialog(vm, s.authState)
}

@Composable
private fun EntryView(vm: PembelianViewModel, s: PembelianState) {
    // By FocusTarget ordinal: 1 kode, 2 satuan, 3 qty.
    val focus = remember { List(4) { FocusRequester() } }
    // Reruns whenever focusTarget changes. Ordinal 0 is neither requested nor reset. runCatching
    // swallows a failed requestFocus, for example when the field is not attached, and resetFocus
    // is still called afterwards.
    LaunchedEffect(s.focusTarget) {
        s.focusTarget?.takeIf { it.ordinal > 0 }?.let { runCatching { focus[it.ordinal].requestFocus() }; vm.resetFocus() }
    }
    val h = s.beliHead
    val b = s.selectedBarang
    Row {
        Column(Modifier.weight(1f)) {
            Line {
                // Shows the current supplier as "kode - nama", which becomes " - " when both are
                // null. Picking here calls onSupplierChange with the kode, a different path from
                // the find dialog's onSupplierSelected.
                Choice("Supplier", "${h.kodeSupplier ?: ""} - ${h.supplier ?: ""}", s.listSupplier, { "${it.kode} - ${it.nama}" }) {
                    vm.onSupplierChange(it.kode)
                }
                Btn("Cari Supplier") { vm.openFindSupplier() }
                Choice("Lokasi", s.selectedLokasi, s.listLokasi.map { it.kode }, onSelect = vm::onLokasiChange)
            }
            Line {
                // Enter in this field runs checkBarang with no argument, so the lookup uses the
                // current inputKodeBrg.
                Field("Kode / barcode", s.inputKodeBrg, vm::onKodeInputChange,
                    Modifier.width(240.dp).focusRequester(focus[1]).onEnter { vm.checkBarang() })
                Btn("Cari Barang") { vm.openFindBarang() }
                Btn("Barang Baru") { vm.openAddBarang() }
                // The base unit comes first, then the multi-price units. distinct drops repeats,
                // e.g. PCS, PCS, BOX becomes PCS, BOX.
                val units = (listOfNotNull(b?.satuan) + s.listMultiPrice.mapNotNull { it.satuan }).distinct()
                Choice("Satuan", b?.let { s.satuan2 } ?: "", units, modifier = Modifier.focusRequester(focus[2]),
                    onSelect = vm::onSatuanChange)
                Text(b?.nama ?: "")
            }
            // Preview key events reach this Row before the focused child, so Enter in any of the
            // three number fields calls addItem. onEnter consumes the event.
            Line(modifier = Modifier.onEnter { vm.addItem() }) {
                NumberField("Qty", s.inputQty, vm::onQtyChange, Modifier.width(100.dp).focusRequester(focus[3]))
                NumberField("HPP / satuan", s.inputHPP, vm::onHPPChange, Modifier.width(140.dp))
                NumberField("Diskon", s.inputDiscount, vm::onDiscountChange, Modifier.width(120.dp))
                // Disabled until a barang is selected. addItem may open the price-update dialog
                // instead of adding the line.
                Btn("Tambah", b != null) { vm.addItem() }
            }
            // The end padding stands in for each row's buttons. Cells are weighted into the width
            // left over, so this keeps header cells about as wide as row cells.
            Line(LINE_HEAD, Modifier.padding(end = 130.dp))
            LazyColumn {
                // Rows are built by index so that the buttons can pass i to openEditItem and
                // removeCartItem.
                items(s.cartItems.size) { i ->
                    Line(line(s.cartItems[i])) {
                        Btn("Ubah") { vm.openEditItem(i) }
                        Btn("Hapus") { vm.removeCartItem(i) }
                    }
                }
            }
        }
        Column(Modifier.width(280.dp)) {
            Text("Subtotal ${num(s.subtotalAll)}")
            Text("Diskon item ${num(s.discountAll)}")
            NumberField("Diskon akhir", h.discAkhir ?: 0.0, vm::onDiscAkhirChange)
            Text("Grand total ${num(s.grandTotal)}")
            NumberField("Tunai", h.tunai ?: 0.0, vm::onTunaiChange)
            NumberField("Non tunai", h.nonTunai ?: 0.0, vm::onNonTunaiChange)
            // The typed value is truncated and clamped, e.g. 7.9 becomes 7 and -3 becomes 0.
            // NumberField then rewrites its text because the parsed text no longer equals value.
            NumberField("Jatuh tempo (hari)", s.inputJatuhTempoDays.toDouble(), { vm.onJatuhTempoDaysChange(it.toInt().coerceAtLeast(0)) })
            Text("Sisa ${num(s.sisa)}")
            // Disabled while a save is running or while the cart is empty.
            Btn("Simpan", !s.isSaving && s.cartItems.isNotEmpty()) { vm.saveTransaction() }
        }
    }
}

@Composable
private fun HistoryView(vm: PembelianViewModel, s: PembelianState) {
    // Reloads after a pause in typing.
    LaunchedEffect(s.searchTerm) { delay(300); vm.onPageChange(1) }
    // The date fields can be edited only when the selected filter label equals the custom label.
    val custom = s.historyDateFilter == DateFilter.CUSTOM.label
    Line {
        Choice("Tanggal", s.historyDateFilter, DateFilter.labels, onSelect = vm::onDateFilterChange)
        Field("Dari (yyyy-MM-dd)", s.historyStartDate, vm::onStartDateChange, enabled = custom)
        Field("Sampai (yyyy-MM-dd)", s.historyEndDate, vm::onEndDateChange, enabled = custom)
        Field("Cari no. trx / supplier", s.searchTerm, vm::onSearchTermChange)
    }
    // Rounds up at 15 rows a page, e.g. totalCount 31 gives (31+14)/15 = 3. A count of 0 still
    // gives 1 page.
    val pages = maxOf(1, ((s.historyData?.totalCount ?: 0) + 14) / 15)
    Line {
        Text("Total ${num(s.historySumTotal)}   Bayar ${num(s.historySumBayar)}   Sisa ${num(s.historySumSisa)}")
        Btn("<", s.currentPage > 1) { vm.onPageChange(s.currentPage - 1) }
        Text("Hal. ${s.currentPage} / $pages")
        Btn(">", s.currentPage < pages) { vm.onPageChange(s.currentPage + 1) }
    }
    Line(listOf("No. Trx", "Tanggal", "Supplier", "Total", "Bayar", "Sisa", "Status"), Modifier.padding(end = 200.dp))
    LazyColumn {
        // Total is shown net of item discount and discAkhir, and Bayar is tunai plus nonTunai.
        // Dihapus is checked before Lunas.
        items(s.historyData?.items ?: emptyList()) { h ->
            Line(listOf(h.noTrx, h.tanggal, h.supplier, num((h.total ?: 0.0) - (h.discount ?: 0.0) - (h.discAkhir ?: 0.0)),
                num((h.tunai ?: 0.0) + (h.nonTunai ?: 0.0)), num(h.sisa), if (h.isDeleted) "Dihapus" else if (h.lunas == true) "Lunas" else "Hutang")
            ) {
                Btn("Detail") { vm.openDetail(h) }
                Btn("Ubah", !h.isDeleted) { vm.editHistory(h) }
                // A deleted row offers Pulihkan instead of Hapus, and its Ubah button is disabled.
                if (h.isDeleted) Btn("Pulihkan") { vm.undeleteHistory(h) } else Btn("Hapus") { vm.deleteHistory(h) }
            }
        }
    }
}

@Composable
private fun <T> FindDialog(title: String, onClose: () -> Unit, find: suspend (String) -> List<T>, text: (T) -> String, onPick: (T) -> Unit) {
    var search by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<T>()) }
    // Restarts on every search change, cancelling the previous run. The first run uses the empty
    // query. A failing find yields an empty list rather than an error.
    LaunchedEffect(search) { found = withContext(Dispatchers.IO) { runCatching { find(search) }.getOrDefault(emptyList()) } }
    Dlg(title, onClose) {
        Field("Kode / nama", search, { search = it })
        LazyColumn(Modifier.height(300.dp)) {
            items(found) { Btn(text(it)) { onPick(it) } }
        }
    }
}

@Composable
private fun AddBarangDialog(vm: PembelianViewModel, notFoundKode: String) {
    // Fields in order are kode, nama, satuan (defaulting to PCS), hpp and harga jual. remember
    // builds the list once while the dialog stays shown.
    val input = remember { listOf(notFoundKode, "", "PCS", "", "").toMutableStateList() }
    Dlg("Barang Baru", { vm.closeAddBarang() }, "Simpan", {
        val (kode, nama, satuan, hpp, harga) = input.map { it.trim() }
        // When kode or nama is blank, Simpan does nothing and the dialog stays open.
        if (kode.isNotEmpty() && nama.isNotEmpty()) vm.scope.launch {
            vm.barangRepository.saveBarang(BarangModel(kode, nama, satuan.ifEmpty { null }, toDoubleLocale(harga), toDoubleLocale(hpp),
                DateTimeUtils.getCurrentDateTimeString()))
            // Closes the modal, then loads the new barang through checkBarang, the same way a
            // scanned kode is loaded.
            vm.closeAddBarang()
            vm.checkBarang(kode)
        }
    }, "Batal") {
        listOf("Kode", "Nama", "Satuan", "HPP", "Harga jual").forEachIndexed { i, label -> Field(label, input[i], { input[i] = it }) }
    }
}

@Composable
private fun PriceUpdateDialog(vm: PembelianViewModel, s: PembelianState) {
    val b = s.selectedBarang ?: return
    // Per base unit, e.g. inputHPP 12000 with konversi 12 gives 1000.
    val newHpp = s.inputHPP / s.konversi
    val units = s.listMultiPrice.filter { it.satuan != b.satuan }
    // Index 0 holds the base unit's pendingHarga, and index i+1 holds units[i]. Being remembered,
    // edits survive recomposition.
    val harga = remember { (listOf(s.pendingHarga) + units.map { it.harga }).map { num(it) }.toMutableStateList() }
    Dlg("HPP berubah: ${b.nama}", { vm.closePriceUpdateModal() }, "Update Harga", {
        // Each unit's modal is the new base HPP times its qty, e.g. 1000 × 12 = 12000.
        vm.executeUpdateBarang(toDoubleLocale(harga[0]),
            units.mapIndexed { i, mp -> mp.copy(harga = toDoubleLocale(harga[i + 1]), modal = newHpp * (mp.qty ?: 1.0)) })
    }, "Tanpa Update", { vm.addWithoutUpdate() }) {
        Text("HPP ${b.satuan ?: ""}: ${num(s.initialHPP)} -> ${num(newHpp)}")
        Field("Harga jual ${b.satuan ?: ""}", harga[0], { harga[0] = it })
        units.forEachIndexed { i, mp -> Field("Harga jual ${mp.satuan} (${num(mp.qty)})", harga[i + 1], { harga[i + 1] = it }) }
    }
}

/**
 * The title falls back to an empty name when editItemIndex is outside cartItems.
 */
@Composable
private fun EditItemDialog(vm: PembelianViewModel, s: PembelianState) =
    Dlg("Ubah ${s.cartItems.getOrNull(s.editItemIndex)?.namaBarang ?: ""}", { vm.closeEditItem() }, "Simpan", { vm.saveEditItem() }, "Batal") {
        // The options come from listMultiPrice, which openEditItem fills with the base unit first
        // when no row already uses it.
        Choice("Satuan", s.editSatuanInput, s.listMultiPrice.mapNotNull { it.satuan }.distinct(), onSelect = vm::onEditSatuanChange)
        Field("Qty", s.editQtyInput, vm::onEditQtyChange)
        Field("HPP / satuan", s.editHPPInput, vm::onEditHPPChange)
        Field("Diskon", s.editDiscountInput, vm::onEditDiscountChange)
        Choice("Lokasi", s.editLokasiInput, s.listLokasi.map { it.kode }, onSelect = vm::onEditLokasiChange)
    }

@Composable
private fun DetailDialog(vm: PembelianViewModel, s: PembelianState) {
    val h = s.detailItem ?: return
    // openDetail's key: the id, or noTrx when it is blank.
    val lines = s.historyDetails[h.id.ifBlank { h.noTrx ?: "" }] ?: emptyList()
    Dlg(h.noTrx ?: "", { vm.closeDetail() }) {
        Line(LINE_HEAD)
        LazyColumn(Modifier.height(260.dp)) { items(lines) { Line(line(it)) } }
        Text("Jatuh tempo ${h.tgl3 ?: ""}")
    }
}

@Composable
private fun AuthDialog(vm: PembelianViewModel, a: PembelianAuthState) =
    Dlg("Otorisasi", { vm.closeAuth() }, "OK", { vm.confirmAuth() }, "Batal") {
        // The selected user is marked with ●. The label falls back to userId when userName is
        // null.
        a.authUsers.forEach { Btn("${if (it.id == a.selectedAuthUser?.id) "● " else ""}${it.userName ?: it.userId}") { vm.onAuthUserSelected(it) } }
        // Enter in the password field confirms, just like OK.
        OutlinedTextField(a.authPasswordInput, vm::onAuthPasswordChange, Modifier.onEnter { vm.confirmAuth() }, label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        a.authError?.let { Text(it) }
    }

/**
 * A null value is formatted as 0.
 */
private fun num(value: Double?) = formatInputNumber(value ?: 0.0)

// In the bought unit; qty and hpp are stored per base unit.
private fun line(d: BeliDetailModel) = (d.konversi ?: 1.0).let { c ->
    listOf(d.kodeBarang, d.namaBarang, num((d.qty ?: 0.0) / c), d.satuan2, num((d.hpp ?: 0.0) * c), num(d.subDiscount), num(d.subTotal))
}

/**
 * Reacts only to KeyDown and returns true, so the field does not also receive the Enter press, and
 * the key-up does not fire the action a second time.
 */
private fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    if ((it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyDown) { action(); true } else false
}

@Composable
private fun Btn(text: String, enabled: Boolean = true, onClick: () -> Unit) = TextButton(onClick, enabled = enabled) { Text(text) }

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OutlinedTextField(value, onChange, modifier, enabled, label = { Text(label) }, singleLine = true)

/**
 * By default the confirm button reads "Tutup" and closes. A dismiss button appears only when
 * cancel is given. Clicking outside the dialog calls onClose.
 */
@Composable
private fun Dlg(title: String, onClose: () -> Unit, ok: String = "Tutup", onOk: () -> Unit = onClose, cancel: String? = null,
    onCancel: () -> Unit = onClose, content: @Composable () -> Unit) = AlertDialog(
    onClose, { Btn(ok, onClick = onOk) }, dismissButton = cancel?.let { { Btn(it, onClick = onCancel) } },
    title = { Text(title) }, text = { Column { content() } }
)

/**
 * The open flag is local to each Choice. Picking an option closes the menu and then calls
 * onSelect. The default text uses toString.
 */
@Composable
private fun <T> Choice(label: String, selected: String, options: List<T>, text: (T) -> String = { "$it" }, modifier: Modifier = Modifier,
    onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }, modifier) { Text("$label: $selected ▾") }
        DropdownMenu(open, { open = false }) {
            options.forEach { DropdownMenuItem({ Text(text(it)) }, { open = false; onSelect(it) }) }
        }
    }
}

// The text follows [value] when the view model changes it.
@Composable
private fun NumberField(label: String, value: Double, onValueChange: (Double) -> Unit, modifier: Modifier = Modifier) {
    // Remembered so that the user's own typing, not a reformatted value, is what the field shows.
    var text by remember { mutableStateOf(formatInputNumber(value)) }
    // Overwrites the text only when it does not parse to value. A value reset by the view model,
    // such as qty back to 1 after adding, replaces the text, while text the user typed stays as
    // typed when it parses to value.
    LaunchedEffect(value) { if (toDoubleLocale(text) != value) text = formatInputNumber(value) }
    Field(label, text, { text = it; onValueChange(toDoubleLocale(it)) }, modifier)
}

@Composable
private fun Line(cells: List<String?> = emptyList(), modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) =
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Each cell has weight 1f, so the content is measured first and the cells share the width
        // that is left equally.
        cells.forEach { Text(it ?: "", Modifier.weight(1f).padding(4.dp)) }
        content()
    }
