package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastMessage
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateFilter
import snr.keikopos.util.DateTimeUtils

private const val PAGE_SIZE = 15

/** Purchases: the entry (supplier, items, cart, payment) or, after toggleView, the history. */
@Composable
fun PembelianScreen(vm: PembelianViewModel, onBack: () -> Unit) {
    val state = vm.state
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                Text(if (state.isHistoryView) "Riwayat Pembelian" else "Pembelian", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.weight(1f))
                if (!state.isHistoryView) Text("No. ${state.beliHead.noTrx ?: ""}", Modifier.padding(end = 16.dp))
                Button(onClick = { vm.toggleView() }) { Text(if (state.isHistoryView) "Transaksi Baru" else "Riwayat") }
            }
            if (state.isHistoryView) HistoryView(vm, state) else EntryView(vm, state)
        }
        ToastMessage(state.toastMessage, state.toastLevel, onDismiss = { vm.consumeToast() }, modifier = Modifier.align(Alignment.BottomCenter))
    }

    if (state.showFindSupplierModal) FindSupplierDialog(vm, state)
    if (state.showFindBarangModal) FindBarangDialog(vm)
    if (state.showAddBarangModal) AddBarangDialog(vm, state)
    if (state.showPriceUpdateModal) PriceUpdateDialog(vm, state)
    if (state.showEditItemModal) EditItemDialog(vm, state)
    if (state.isHistoryDetailOpen) DetailDialog(vm, state)
    if (state.authState.isAuthOpen) AuthDialog(vm, state)
}

// ── Entry ──────────────────────────────────────────────────────────────────────
@Composable
private fun EntryView(vm: PembelianViewModel, state: PembelianState) {
    val barcodeFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    LaunchedEffect(state.focusTarget) {
        val requester = when (state.focusTarget) {
            PembelianState.FocusTarget.Barcode -> barcodeFocus
            PembelianState.FocusTarget.Satuan -> satuanFocus
            PembelianState.FocusTarget.Qty -> qtyFocus
            else -> return@LaunchedEffect
        }
        runCatching { requester.requestFocus() }
        vm.resetFocus()
    }

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Choice(
                        "Supplier", "${state.beliHead.kodeSupplier ?: ""} - ${state.beliHead.supplier ?: ""}",
                        state.listSupplier.map { it.kode to "${it.kode} - ${it.nama}" }, { vm.onSupplierChange(it) }
                    )
                    OutlinedButton(onClick = { vm.openFindSupplier() }) { Text("Cari Supplier") }
                    Choice("Lokasi", state.selectedLokasi, state.listLokasi.map { it.kode to "${it.kode} ${it.nama ?: ""}" }, { vm.onLokasiChange(it) })
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            state.inputKodeBrg, { vm.onKodeInputChange(it) }, label = { Text("Kode / barcode (Enter)") }, singleLine = true,
                            modifier = Modifier.width(260.dp).focusRequester(barcodeFocus).onEnter { vm.checkBarang() }
                        )
                        IconButton(onClick = { vm.openFindBarang() }) { Icon(Icons.Default.Search, contentDescription = "Cari barang") }
                        OutlinedButton(onClick = { vm.openAddBarang() }) { Text("Barang Baru") }
                        Text(state.selectedBarang?.let { "${it.kode} - ${it.nama}" } ?: "", fontWeight = FontWeight.Bold)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        val barang = state.selectedBarang
                        val units = listOfNotNull(barang?.satuan) + state.listMultiPrice.mapNotNull { it.satuan }
                        Choice("Satuan", if (barang != null) state.satuan2 ?: "" else "", units.distinct().map { it to it }, { vm.onSatuanChange(it) },
                            Modifier.focusRequester(satuanFocus))
                        NumberField("Qty", state.inputQty, { vm.onQtyChange(it) }, Modifier.width(110.dp).focusRequester(qtyFocus), onEnter = { vm.addItem() })
                        NumberField("HPP / satuan", state.inputHPP, { vm.onHPPChange(it) }, Modifier.width(150.dp), onEnter = { vm.addItem() })
                        NumberField("Diskon", state.inputDiscount, { vm.onDiscountChange(it) }, Modifier.width(130.dp), onEnter = { vm.addItem() })
                        Button(onClick = { vm.addItem() }, enabled = barang != null) { Text("Tambah") }
                    }
                }
            }
            CartTable(vm, state, Modifier.weight(1f))
        }
        PaymentPanel(vm, state)
    }
}

@Composable
private fun CartTable(vm: PembelianViewModel, state: PembelianState, modifier: Modifier) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            TableRow(listOf("No", "Kode", "Nama", "Qty", "Satuan", "HPP", "Diskon", "Subtotal", ""), bold = true)
            HorizontalDivider()
            LazyColumn(Modifier.fillMaxSize()) {
                itemsIndexed(state.cartItems) { index, item ->
                    val conv = item.konversi ?: 1.0
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TableRow(
                            listOf(
                                "${item.noUrut ?: index + 1}", item.kodeBarang ?: "", item.namaBarang ?: "",
                                formatInputNumber((item.qty ?: 0.0) / conv), item.satuan2 ?: "",
                                formatInputNumber((item.hpp ?: 0.0) * conv), formatInputNumber(item.subDiscount ?: 0.0),
                                formatInputNumber(item.subTotal ?: 0.0)
                            ), modifier = Modifier.weight(1f)
                        )
                        IconButton(onClick = { vm.openEditItem(index) }) { Icon(Icons.Default.Edit, contentDescription = "Ubah") }
                        IconButton(onClick = { vm.removeCartItem(index) }) { Icon(Icons.Default.Delete, contentDescription = "Hapus") }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun PaymentPanel(vm: PembelianViewModel, state: PembelianState) {
    Card(Modifier.width(320.dp).fillMaxSize()) {
        Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Pembayaran", style = MaterialTheme.typography.titleMedium)
            Amount("Subtotal", state.subtotalAll)
            Amount("Diskon item", state.discountAll)
            NumberField("Diskon akhir", state.beliHead.discAkhir ?: 0.0, { vm.onDiscAkhirChange(it) }, Modifier.fillMaxWidth())
            Amount("Grand total", state.grandTotal, bold = true)
            NumberField("Tunai", state.beliHead.tunai ?: 0.0, { vm.onTunaiChange(it) }, Modifier.fillMaxWidth())
            NumberField("Non tunai", state.beliHead.nonTunai ?: 0.0, { vm.onNonTunaiChange(it) }, Modifier.fillMaxWidth())
            OutlinedTextField(
                state.inputJatuhTempoDays.toString(), { vm.onJatuhTempoDaysChange(it.filter(Char::isDigit).toIntOrNull() ?: 0) },
                label = { Text("Jatuh tempo (hari)") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            Amount("Sisa", state.sisa, bold = true)
            Button(
                onClick = { vm.saveTransaction() }, enabled = !state.isSaving && state.cartItems.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (state.isSaving) "Menyimpan..." else "Simpan") }
        }
    }
}

// ── History ────────────────────────────────────────────────────────────────────
@Composable
private fun ColumnScope.HistoryView(vm: PembelianViewModel, state: PembelianState) {
    // The list follows the search term after a short pause in typing.
    LaunchedEffect(state.searchTerm) {
        delay(300)
        vm.onPageChange(1)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Choice("Tanggal", state.historyDateFilter, DateFilter.labels.map { it to it }, { vm.onDateFilterChange(it) })
        OutlinedTextField(state.historyStartDate, { vm.onStartDateChange(it) }, label = { Text("Dari") }, placeholder = { Text("yyyy-MM-dd") },
            singleLine = true, enabled = state.historyDateFilter == DateFilter.CUSTOM.label, modifier = Modifier.width(170.dp))
        OutlinedTextField(state.historyEndDate, { vm.onEndDateChange(it) }, label = { Text("Sampai") }, placeholder = { Text("yyyy-MM-dd") },
            singleLine = true, enabled = state.historyDateFilter == DateFilter.CUSTOM.label, modifier = Modifier.width(170.dp))
        OutlinedTextField(state.searchTerm, { vm.onSearchTermChange(it) }, label = { Text("Cari no. trx / supplier") },
            singleLine = true, modifier = Modifier.width(260.dp))
    }
    val rows = state.historyData?.items ?: emptyList()
    Card(Modifier.fillMaxWidth().weight(1f)) {
        Column(Modifier.padding(8.dp)) {
            TableRow(listOf("No. Trx", "Tanggal", "Supplier", "Total", "Bayar", "Sisa", "Status"), bold = true, modifier = Modifier.padding(end = 144.dp))
            HorizontalDivider()
            LazyColumn(Modifier.fillMaxSize()) {
                items(rows) { item ->
                    val net = (item.total ?: 0.0) - (item.discount ?: 0.0) - (item.discAkhir ?: 0.0)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TableRow(
                            listOf(
                                item.noTrx ?: "", item.tanggal ?: "", item.supplier ?: "", formatInputNumber(net),
                                formatInputNumber((item.tunai ?: 0.0) + (item.nonTunai ?: 0.0)), formatInputNumber(item.sisa ?: 0.0),
                                if (item.isDeleted) "Dihapus" else if (item.lunas == true) "Lunas" else "Hutang"
                            ), deleted = item.isDeleted, modifier = Modifier.weight(1f)
                        )
                        IconButton(onClick = { vm.openDetail(item) }) { Icon(Icons.Default.Visibility, contentDescription = "Detail") }
                        IconButton(onClick = { vm.editHistory(item) }, enabled = !item.isDeleted) { Icon(Icons.Default.Edit, contentDescription = "Ubah") }
                        if (item.isDeleted) {
                            IconButton(onClick = { vm.undeleteHistory(item) }) { Icon(Icons.Default.Restore, contentDescription = "Pulihkan") }
                        } else {
                            IconButton(onClick = { vm.deleteHistory(item) }) { Icon(Icons.Default.Delete, contentDescription = "Hapus") }
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Total: ${formatInputNumber(state.historySumTotal)}", fontWeight = FontWeight.Bold)
        Text("Bayar: ${formatInputNumber(state.historySumBayar)}", fontWeight = FontWeight.Bold)
        Text("Sisa: ${formatInputNumber(state.historySumSisa)}", fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        val pages = maxOf(1, ((state.historyData?.totalCount ?: 0) + PAGE_SIZE - 1) / PAGE_SIZE)
        OutlinedButton(onClick = { vm.onPageChange(state.currentPage - 1) }, enabled = state.currentPage > 1) { Text("<") }
        Text("Hal. ${state.currentPage} / $pages")
        OutlinedButton(onClick = { vm.onPageChange(state.currentPage + 1) }, enabled = state.currentPage < pages) { Text(">") }
    }
}

// ── Dialogs ────────────────────────────────────────────────────────────────────
@Composable
private fun FindSupplierDialog(vm: PembelianViewModel, state: PembelianState) {
    var search by remember { mutableStateOf("") }
    val found = state.listSupplier.filter { it.kode.contains(search, true) || it.nama.contains(search, true) }
    AlertDialog(
        onDismissRequest = { vm.closeFindSupplier() },
        title = { Text("Cari Supplier") },
        text = {
            Column {
                OutlinedTextField(search, { search = it }, label = { Text("Kode / nama") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                LazyColumn(Modifier.height(300.dp).width(480.dp)) {
                    items(found) { s ->
                        Text("${s.kode} - ${s.nama}", Modifier.fillMaxWidth().clickable { vm.onSupplierSelected(s) }.padding(8.dp))
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.closeFindSupplier() }) { Text("Tutup") } }
    )
}

@Composable
private fun FindBarangDialog(vm: PembelianViewModel) {
    var search by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<v_BarangModel>()) }
    LaunchedEffect(search) {
        found = withContext(Dispatchers.IO) { runCatching { vm.barangRepository.getBarangList(search) }.getOrDefault(emptyList()) }
    }
    AlertDialog(
        onDismissRequest = { vm.closeFindBarang() },
        title = { Text("Cari Barang") },
        text = {
            Column {
                OutlinedTextField(search, { search = it }, label = { Text("Kode / nama") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                LazyColumn(Modifier.height(320.dp).width(560.dp)) {
                    items(found) { b ->
                        TableRow(
                            listOf(b.kode, b.nama, b.satuan ?: "", "HPP ${formatInputNumber(b.hpp ?: 0.0)}"),
                            modifier = Modifier.clickable { vm.onBarangSelected(b) }
                        )
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.closeFindBarang() }) { Text("Tutup") } }
    )
}

/** A new barang with the kode that was not found (or a typed one), saved and then loaded into the entry. */
@Composable
private fun AddBarangDialog(vm: PembelianViewModel, state: PembelianState) {
    val scope = rememberCoroutineScope()
    var kode by remember { mutableStateOf(state.notFoundKode ?: "") }
    var nama by remember { mutableStateOf("") }
    var satuan by remember { mutableStateOf("PCS") }
    var hpp by remember { mutableStateOf("") }
    var harga by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { vm.closeAddBarang() },
        title = { Text("Barang Baru") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(kode, { kode = it }, label = { Text("Kode") }, singleLine = true)
                OutlinedTextField(nama, { nama = it }, label = { Text("Nama") }, singleLine = true)
                OutlinedTextField(satuan, { satuan = it }, label = { Text("Satuan") }, singleLine = true)
                OutlinedTextField(hpp, { hpp = it }, label = { Text("HPP") }, singleLine = true)
                OutlinedTextField(harga, { harga = it }, label = { Text("Harga jual") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(enabled = kode.isNotBlank() && nama.isNotBlank(), onClick = {
                val barang = BarangModel(
                    kode.trim(), nama.trim(), satuan.trim().ifBlank { null }, toDoubleLocale(harga), toDoubleLocale(hpp),
                    DateTimeUtils.getCurrentDateTimeString()
                )
                scope.launch {
                    withContext(Dispatchers.IO) { vm.barangRepository.saveBarang(barang) }
                    vm.closeAddBarang()
                    vm.checkBarang(barang.kode)
                }
            }) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = { vm.closeAddBarang() }) { Text("Batal") } }
    )
}

/** The HPP differs from the barang's: new selling prices can be queued with the purchase. */
@Composable
private fun PriceUpdateDialog(vm: PembelianViewModel, state: PembelianState) {
    val barang = state.selectedBarang ?: return
    val newHpp = state.inputHPP / state.konversi
    val units = state.listMultiPrice.filter { it.satuan != barang.satuan }
    var harga by remember { mutableStateOf(formatInputNumber(state.pendingHarga)) }
    val unitHarga = remember { mutableStateMapOf<String, String>().apply { units.forEach { put(it.id, formatInputNumber(it.harga ?: 0.0)) } } }
    AlertDialog(
        onDismissRequest = { vm.closePriceUpdateModal() },
        title = { Text("HPP berubah: ${barang.nama}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("HPP ${barang.satuan ?: ""}: ${formatInputNumber(state.initialHPP)} -> ${formatInputNumber(newHpp)}")
                OutlinedTextField(harga, { harga = it }, label = { Text("Harga jual ${barang.satuan ?: ""}") }, singleLine = true)
                units.forEach { mp ->
                    OutlinedTextField(unitHarga[mp.id] ?: "", { unitHarga[mp.id] = it },
                        label = { Text("Harga jual ${mp.satuan} (${formatInputNumber(mp.qty ?: 1.0)})") }, singleLine = true)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                vm.executeUpdateBarang(
                    toDoubleLocale(harga),
                    units.map { it.copy(harga = toDoubleLocale(unitHarga[it.id] ?: ""), modal = newHpp * (it.qty ?: 1.0)) }
                )
            }) { Text("Update Harga") }
        },
        dismissButton = { TextButton(onClick = { vm.addWithoutUpdate() }) { Text("Tanpa Update") } }
    )
}

@Composable
private fun EditItemDialog(vm: PembelianViewModel, state: PembelianState) {
    val item = state.cartItems.getOrNull(state.editItemIndex)
    AlertDialog(
        onDismissRequest = { vm.closeEditItem() },
        title = { Text("Ubah ${item?.namaBarang ?: ""}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Choice("Satuan", state.editSatuanInput, state.listMultiPrice.mapNotNull { it.satuan }.distinct().map { it to it },
                    { vm.onEditSatuanChange(it) })
                OutlinedTextField(state.editQtyInput, { vm.onEditQtyChange(it) }, label = { Text("Qty") }, singleLine = true)
                OutlinedTextField(state.editHPPInput, { vm.onEditHPPChange(it) }, label = { Text("HPP / satuan") }, singleLine = true)
                OutlinedTextField(state.editDiscountInput, { vm.onEditDiscountChange(it) }, label = { Text("Diskon") }, singleLine = true)
                Choice("Lokasi", state.editLokasiInput, state.listLokasi.map { it.kode to it.kode }, { vm.onEditLokasiChange(it) })
            }
        },
        confirmButton = { Button(onClick = { vm.saveEditItem() }) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = { vm.closeEditItem() }) { Text("Batal") } }
    )
}

@Composable
private fun DetailDialog(vm: PembelianViewModel, state: PembelianState) {
    val head: BeliHeadModel = state.detailItem ?: return
    // Same key as openDetail: the head id, or noTrx when the id is blank.
    val lines = state.historyDetails[if (head.id.isNotBlank()) head.id else head.noTrx ?: ""] ?: emptyList()
    AlertDialog(
        onDismissRequest = { vm.closeDetail() },
        title = { Text("${head.noTrx} · ${head.supplier ?: ""} · ${head.tanggal ?: ""}") },
        text = {
            Column(Modifier.width(640.dp)) {
                TableRow(listOf("Kode", "Nama", "Qty", "Satuan", "HPP", "Diskon", "Subtotal"), bold = true)
                HorizontalDivider()
                LazyColumn(Modifier.height(260.dp)) {
                    items(lines) { d ->
                        val conv = d.konversi ?: 1.0
                        TableRow(listOf(d.kodeBarang ?: "", d.namaBarang ?: "", formatInputNumber((d.qty ?: 0.0) / conv), d.satuan2 ?: "",
                            formatInputNumber((d.hpp ?: 0.0) * conv), formatInputNumber(d.subDiscount ?: 0.0), formatInputNumber(d.subTotal ?: 0.0)))
                    }
                }
                Text("Total ${formatInputNumber(head.total ?: 0.0)} · Diskon ${formatInputNumber((head.discount ?: 0.0) + (head.discAkhir ?: 0.0))}" +
                    " · Tunai ${formatInputNumber(head.tunai ?: 0.0)} · Non tunai ${formatInputNumber(head.nonTunai ?: 0.0)}" +
                    " · Sisa ${formatInputNumber(head.sisa ?: 0.0)} · Jatuh tempo ${head.tgl3 ?: ""}")
            }
        },
        confirmButton = { TextButton(onClick = { vm.closeDetail() }) { Text("Tutup") } }
    )
}

/** Asks a user whose level has the "Editing" right for the password before the pending action. */
@Composable
private fun AuthDialog(vm: PembelianViewModel, state: PembelianState) {
    val auth = state.authState
    AlertDialog(
        onDismissRequest = { vm.closeAuth() },
        title = { Text("Otorisasi") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (auth.authUsers.isEmpty()) Text("Tidak ada user dengan hak Editing")
                auth.authUsers.forEach { user ->
                    Row(Modifier.clickable { vm.onAuthUserSelected(user) }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = auth.selectedAuthUser?.id == user.id, onClick = { vm.onAuthUserSelected(user) })
                        Text("${user.userName ?: ""} (${user.userId ?: ""})")
                    }
                }
                OutlinedTextField(auth.authPasswordInput, { vm.onAuthPasswordChange(it) }, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.onEnter { vm.confirmAuth() })
                auth.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { Button(onClick = { vm.confirmAuth() }, enabled = auth.selectedAuthUser != null) { Text("OK") } },
        dismissButton = { TextButton(onClick = { vm.closeAuth() }) { Text("Batal") } }
    )
}

// ── Small parts ────────────────────────────────────────────────────────────────
private fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    if ((it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyDown) { action(); true } else false
}

/** A button showing [label] and [selected]; it opens a menu of [options] (value to text). */
@Composable
private fun Choice(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = modifier) { Text("$label: $selected ▾") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/** A number typed as text ("15.000", "1,5"); the text follows [value] when the view model changes it. */
@Composable
private fun NumberField(label: String, value: Double, onValueChange: (Double) -> Unit, modifier: Modifier = Modifier, onEnter: (() -> Unit)? = null) {
    var text by remember { mutableStateOf(formatInputNumber(value)) }
    LaunchedEffect(value) { if (toDoubleLocale(text) != value) text = formatInputNumber(value) }
    OutlinedTextField(
        text, { text = it; onValueChange(toDoubleLocale(it)) }, label = { Text(label) }, singleLine = true,
        modifier = if (onEnter != null) modifier.onEnter(onEnter) else modifier
    )
}

@Composable
private fun Amount(label: String, value: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f))
        Text(formatInputNumber(value), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
private fun TableRow(cells: List<String>, modifier: Modifier = Modifier, bold: Boolean = false, deleted: Boolean = false) {
    Row(modifier.fillMaxWidth().background(if (deleted) Color(0x22C62828) else Color.Transparent).padding(vertical = 6.dp, horizontal = 4.dp)) {
        cells.forEach {
            Text(
                it, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                textDecoration = if (deleted) TextDecoration.LineThrough else null, maxLines = 1
            )
        }
    }
}
