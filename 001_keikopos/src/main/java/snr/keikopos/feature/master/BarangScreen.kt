/*
 * Draws the item master: a form bound to a BarangFormState on the left, the saved item list on the
 * right, and the Cari and unit dialogs on top. Field edits write straight into form.barang.
 * Leaving the kode field launches the lookup, and Simpan, F10, Enter in HPP and saving a unit all
 * call saveBarang. Each action runs in the screen's coroutine scope through small action classes
 * that ignore the scope argument. Results come back as form.rows and the form's toast state, which
 * this screen renders.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastMessage
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/** Item master: leaving kode fills the form; F5 Cari; F10 or Enter in HPP saves. */
@Composable
fun BarangScreen(onBack: () -> Unit) {
    val repository = AppState.repositorySwitcher.barangRepository
    // The form state is kept across recompositions and rebuilt only if the repository changes.
    val form = remember(repository) { BarangFormState(repository) }
    val scope = rememberCoroutineScope()
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val showCari = remember { mutableStateOf(false) }
    var editingUnit by remember { mutableStateOf<BarangMultiPriceModel?>(null) }
    var kodeFocused by remember { mutableStateOf(false) }
    // Runs once per form: loads the list first, then puts the cursor in kode.
    LaunchedEffect(form) {
        form.refresh()
        focusKode.requestFocus()
    }
    val f = form.barang
    val b = f.value
    Box(
        Modifier.fillMaxSize().onKeyEvent(ShowCariOnF5ScreenHandler(showCari)).onKeyEvent {
            if (it.type == KeyEventType.KeyDown && it.key == Key.F10) {
                scope.launch(block = SaveBarangOnF10Action(form::saveBarang))
                true
            } else false
        }
    ) {
        Row(Modifier.padding(16.dp)) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onBack) { Text("Kembali") }
                    Text("Master Barang")
                }
                BarangField("Kode", b.kode, Modifier.fillMaxWidth().focusRequester(focusKode).onPreviewKeyEvent(ShowCariOnF5KodeHandler(showCari)).onFocusChanged {
                    // onFocusChanged also fires with the initial unfocused state; kodeFocused
                    // makes the action run only on a real change from focused to unfocused.
                    if (kodeFocused && !it.isFocused) scope.launch(block = CheckAndFocusBarangAction(form::getNum, form::checkBarang, focusNama, f))
                    kodeFocused = it.isFocused
                }) { f.value = f.value.copy(kode = it) }
                BarangField("Nama", b.nama, Modifier.fillMaxWidth().focusRequester(focusNama)) { f.value = f.value.copy(nama = it) }
                BarangField("Satuan", b.satuan ?: "") { f.value = f.value.copy(satuan = it) }
                BarangField("Harga jual", form.hargaText) { form.hargaText = it }
                BarangField("HPP", form.hppText, Modifier.fillMaxWidth().onPreviewKeyEvent {
                    // Preview handling consumes Enter before the text field sees it, and returning
                    // true stops it there.
                    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
                        scope.launch(block = SaveBarangOnHppEnterAction(form::saveBarang))
                        true
                    } else false
                }) { form.hppText = it }
                // Setting editingUnit opens MultiPriceDialog; the new unit carries the current
                // kode and blank text, so putUnit gives it a fresh id.
                TextButton({ editingUnit = BarangMultiPriceModel("", "", b.kode, 1.0, null, null, null) }) { Text("Tambah satuan") }
                b.multiPrices.orEmpty().forEach { u ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${u.satuan}: isi ${numText(u.qty)}, harga ${numText(u.harga)}, modal ${numText(u.modal)}", Modifier.weight(1f))
                        // Editing keeps the unit's id, so putUnit replaces it instead of adding a
                        // copy.
                        TextButton({ editingUnit = u }) { Text("Ubah") }
                        // Removal is only stored in the database when the barang is next saved.
                        TextButton({ form.removeUnit(u) }) { Text("Hapus") }
                    }
                }
                Row {
                    Button({ scope.launch(block = SaveBarangOnClickAction(form::saveBarang)) }) { Text("Simpan") }
                    TextButton({ scope.launch(block = DeleteBarangAction(form::deleteBarang)) }) { Text("Hapus") }
                }
            }
            BarangList(form.rows, { scope.launch { form.pick(it.kode) } }, Modifier.weight(1f).padding(start = 16.dp))
        }
        // Dismissing clears the message, which hides the toast.
        ToastMessage(form.toastMessage, form.toastLevel, { form.toastMessage = null }, Modifier.align(Alignment.BottomCenter))
    }
    // Searches the already loaded rows in memory; picking closes the dialog before loading the
    // chosen barang.
    if (showCari.value) CariBarangDialog(form.rows, {
        showCari.value = false
        scope.launch { form.pick(it.kode) }
    }) { showCari.value = false }
    editingUnit?.let { MultiPriceDialog(it, { unit ->
        form.putUnit(unit)
        editingUnit = null
        // The unit is stored at once by saving the whole barang, including any other unsaved
        // edits. If kode or nama is blank, only the warning appears and the unit stays in the
        // form.
        scope.launch(block = SaveBarangOnUnitSaveAction(form::saveBarang))
    }) { editingUnit = null } }
}

@Composable
private fun BarangField(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = true)

/**
 * Shared Simpan/Batal dialog; enabled=false greys out Simpan, and content is laid out in a Column.
 */
@Composable
internal fun SimpanDialog(title: String, onDismiss: () -> Unit, onSave: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) =
    AlertDialog(onDismiss, { Button(onSave, enabled = enabled) { Text("Simpan") } }, dismissButton = { TextButton(onDismiss) { Text("Batal") } }, title = { Text(title) }, text = { Column { content() } })

@Suppress("UNCHECKED_CAST")
@Composable
private fun BarangList(rows: List<v_BarangModel>, onPick: (v_BarangModel) -> Unit, modifier: Modifier) = LazyColumn(modifier) {
    // The kode is never null, so the key class's Any? result is a valid Any key.
    items(rows.size, BarangListIndexKey({ (it as v_BarangModel).kode }, rows) as (Int) -> Any, BarangListIndexContentType(BarangListDefaultContentType, rows)) {
        val r = rows[it]
        Text("${r.kode}  ${r.nama}  ${r.satuan ?: ""}  ${numText(r.harga)}", Modifier.fillMaxWidth().clickable { onPick(r) }.padding(8.dp))
    }
}

// The Cari (search) dialog.
@Composable
private fun CariBarangDialog(rows: List<v_BarangModel>, onPick: (v_BarangModel) -> Unit, onDismiss: () -> Unit) {
    // The search text resets on every opening, since this state leaves composition when the dialog
    // closes.
    var search by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    AlertDialog(onDismiss, { TextButton(onDismiss) { Text("Tutup") } }, title = { Text("Cari Barang") }, text = {
        Column {
            BarangField("Kode / nama", search, Modifier.fillMaxWidth().focusRequester(focus)) { search = it }
            // Matching ignores case on kode or nama; an empty search matches every row.
            BarangList(rows.filter { it.kode.contains(search, true) || it.nama.contains(search, true) }, onPick, Modifier.height(360.dp))
        }
    })
}

@Composable
private fun MultiPriceDialog(unit: BarangMultiPriceModel, onSave: (BarangMultiPriceModel) -> Unit, onDismiss: () -> Unit) {
    // satuan, isi (qty of base units), harga, modal
    val t = remember { mutableStateListOf(unit.satuan ?: "", numText(unit.qty), numText(unit.harga), numText(unit.modal)) }
    SimpanDialog("Multi satuan", onDismiss, {
        // The copy keeps the unit's id and kode, so editing an existing unit replaces it.
        onSave(unit.copy(satuan = t[0], qty = toDoubleLocale(t[1]), harga = toDoubleLocale(t[2]), modal = toDoubleLocale(t[3])))
    }, t[0].isNotBlank() && toDoubleLocale(t[1]) > 0) {
        listOf("Satuan", "Isi", "Harga", "Modal").forEachIndexed { i, label -> BarangField(label, t[i]) { t[i] = it } }
    }
}
