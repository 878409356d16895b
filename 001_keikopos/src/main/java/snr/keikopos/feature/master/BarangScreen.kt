package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastMessage
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository

/**
 * Item master. Leaving the kode field fills the form (an empty kode gets the next free number);
 * F5 opens the Cari dialog, F10 or Enter in HPP saves.
 */
@Composable
fun BarangScreen(onBack: () -> Unit) {
    val repository = AppState.repositorySwitcher.barangRepository
    val form = remember(repository) { BarangFormState(repository) }
    val scope = rememberCoroutineScope()
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val showCariDialog = remember { mutableStateOf(false) }
    var editingUnit by remember { mutableStateOf<BarangMultiPriceModel?>(null) }
    var kodeFocused by remember { mutableStateOf(false) }

    val checkAndFocus = remember(form) { CheckAndFocusBarangAction(form::getNum, form::checkBarang, focusNama, form.barang) }
    val saveByButton = remember(form) { SaveBarangActionA(form::saveBarang) }
    val saveByEnter = remember(form) { SaveBarangActionB(form::saveBarang) }
    val saveByF10 = remember(form) { SaveBarangActionC(form::saveBarang) }
    val saveByUnitDialog = remember(form) { SaveBarangActionD(form::saveBarang) }
    val delete = remember(form) { DeleteBarangAction(form::deleteBarang) }
    val showCariOnScreen = remember { ShowCariOnF5HandlerA(showCariDialog) }
    val showCariOnKode = remember { ShowCariOnF5HandlerB(showCariDialog) }

    LaunchedEffect(form) {
        form.refresh()
        focusKode.requestFocus()
    }

    val barang = form.barang.value
    Box(
        Modifier.fillMaxSize()
            .onKeyEvent(showCariOnScreen)
            .onKeyEvent {
                if (it.type == KeyEventType.KeyDown && it.key == Key.F10) {
                    scope.launch(block = saveByF10)
                    true
                } else false
            }
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                Text("Master Barang", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(16.dp))
                Text("F5 Cari  ·  F10 Simpan", style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.fillMaxSize().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = barang.kode,
                        onValueChange = { form.barang.value = form.barang.value.copy(kode = it) },
                        label = { Text("Kode") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                            .focusRequester(focusKode)
                            .onPreviewKeyEvent(showCariOnKode)
                            .onFocusChanged {
                                if (kodeFocused && !it.isFocused) scope.launch(block = checkAndFocus)
                                kodeFocused = it.isFocused
                            }
                    )
                    OutlinedTextField(
                        value = barang.nama,
                        onValueChange = { form.barang.value = form.barang.value.copy(nama = it) },
                        label = { Text("Nama") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(focusNama)
                    )
                    OutlinedTextField(
                        value = barang.satuan ?: "",
                        onValueChange = { form.barang.value = form.barang.value.copy(satuan = it) },
                        label = { Text("Satuan") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = form.hargaText,
                            onValueChange = { form.hargaText = it },
                            label = { Text("Harga jual") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedTextField(
                            value = form.hppText,
                            onValueChange = { form.hppText = it },
                            label = { Text("HPP") },
                            singleLine = true,
                            modifier = Modifier.weight(1f).onPreviewKeyEvent {
                                if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
                                    scope.launch(block = saveByEnter)
                                    true
                                } else false
                            }
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Multi satuan", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        TextButton(onClick = { editingUnit = BarangMultiPriceModel("", "", barang.kode, 1.0, null, null, null) }) {
                            Text("Tambah satuan")
                        }
                    }
                    UnitRow("Satuan", "Isi", "Harga", "Modal", bold = true)
                    barang.multiPrices.orEmpty().forEach { unit ->
                        UnitRow(
                            unit.satuan ?: "", formatInputNumber(unit.qty ?: 0.0),
                            formatInputNumber(unit.harga ?: 0.0), formatInputNumber(unit.modal ?: 0.0)
                        ) {
                            IconButton(onClick = { editingUnit = unit }) { Icon(Icons.Default.Edit, contentDescription = "Ubah satuan") }
                            IconButton(onClick = { form.removeUnit(unit) }) { Icon(Icons.Default.Delete, contentDescription = "Hapus satuan") }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                        Button(onClick = { scope.launch(block = saveByButton) }) { Text("Simpan") }
                        OutlinedButton(
                            onClick = { scope.launch(block = delete) },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) { Text("Hapus") }
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text("Daftar barang", fontWeight = FontWeight.Bold)
                    BarangList(form.rows, onPick = { scope.launch { form.pick(it.kode) } }, Modifier.fillMaxSize())
                }
            }
        }
        ToastMessage(
            message = form.toastMessage,
            level = form.toastLevel,
            onDismiss = { form.toastMessage = null },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }

    if (showCariDialog.value) {
        CariBarangDialog(
            repository = repository,
            onPick = {
                showCariDialog.value = false
                scope.launch { form.pick(it.kode) }
            },
            onDismiss = { showCariDialog.value = false }
        )
    }
    editingUnit?.let { unit ->
        MultiPriceDialog(
            unit = unit,
            onSave = {
                form.putUnit(it)
                editingUnit = null
                scope.launch(block = saveByUnitDialog)
            },
            onDismiss = { editingUnit = null }
        )
    }
}

@Composable
private fun UnitRow(satuan: String, qty: String, harga: String, modal: String, bold: Boolean = false, actions: @Composable () -> Unit = {}) {
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(satuan, Modifier.weight(1f), fontWeight = weight)
        Text(qty, Modifier.weight(1f), fontWeight = weight)
        Text(harga, Modifier.weight(1f), fontWeight = weight)
        Text(modal, Modifier.weight(1f), fontWeight = weight)
        Row(Modifier.width(96.dp)) { actions() }
    }
}

// Key of a row in the barang lists: its kode.
private val barangKode: (Any?) -> Any? = { (it as v_BarangModel).kode }

/** Barang rows (kode, nama, satuan, harga); a click picks the row. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun BarangList(rows: List<v_BarangModel>, onPick: (v_BarangModel) -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(modifier) {
        // The kode is never null, so the key class's Any? result is a valid Any key.
        items(
            rows.size,
            key = BarangListIndexKey(barangKode, rows) as (Int) -> Any,
            contentType = BarangListIndexContentType(BarangListDefaultContentType, rows)
        ) { index ->
            val row = rows[index]
            Row(Modifier.fillMaxWidth().clickable { onPick(row) }.padding(vertical = 8.dp, horizontal = 4.dp)) {
                Text(row.kode, Modifier.width(90.dp))
                Text(row.nama, Modifier.weight(1f))
                Text(row.satuan ?: "", Modifier.width(70.dp))
                Text(formatInputNumber(row.harga ?: 0.0), Modifier.width(90.dp))
            }
            HorizontalDivider()
        }
    }
}

/** The Cari (search) dialog: rows whose kode or nama contain the typed text. */
@Composable
private fun CariBarangDialog(repository: BarangRepository, onPick: (v_BarangModel) -> Unit, onDismiss: () -> Unit) {
    var search by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf(emptyList<v_BarangModel>()) }
    val focusSearch = remember { FocusRequester() }
    LaunchedEffect(search) { rows = repository.getBarangList(search) }
    LaunchedEffect(Unit) { focusSearch.requestFocus() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.medium, modifier = Modifier.width(640.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text("Cari Barang", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    label = { Text("Kode / nama") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusSearch)
                )
                BarangList(rows, onPick, Modifier.fillMaxWidth().height(360.dp))
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Tutup") }
            }
        }
    }
}

/** Edits one multi-price unit: satuan, isi (qty of base units), harga and modal. */
@Composable
private fun MultiPriceDialog(unit: BarangMultiPriceModel, onSave: (BarangMultiPriceModel) -> Unit, onDismiss: () -> Unit) {
    var satuan by remember { mutableStateOf(unit.satuan ?: "") }
    var qty by remember { mutableStateOf(formatInputNumber(unit.qty ?: 1.0)) }
    var harga by remember { mutableStateOf(unit.harga?.let { formatInputNumber(it) } ?: "") }
    var modal by remember { mutableStateOf(unit.modal?.let { formatInputNumber(it) } ?: "") }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.medium, modifier = Modifier.width(400.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Multi satuan", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(satuan, { satuan = it }, label = { Text("Satuan") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(qty, { qty = it }, label = { Text("Isi (satuan dasar)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(harga, { harga = it }, label = { Text("Harga") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(modal, { modal = it }, label = { Text("Modal") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = onDismiss) { Text("Batal") }
                    Button(
                        enabled = satuan.isNotBlank() && toDoubleLocale(qty) > 0,
                        onClick = {
                            onSave(unit.copy(satuan = satuan, qty = toDoubleLocale(qty), harga = toDoubleLocale(harga), modal = toDoubleLocale(modal)))
                        }
                    ) { Text("Simpan") }
                }
            }
        }
    }
}
