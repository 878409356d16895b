/*
 * Provides the master screens' shared layout: a title row with a back button, a column of text
 * fields, and optionally a searchable table beside them. Field values live in a snapshot list that
 * the fields, Baru and row clicks all write by index. Simpan trims the values, checks the required
 * ones, and runs the caller's save on the IO dispatcher, showing its returned text or the error as
 * a toast. Cells draws both the header and each row with the same column weights.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.ToastMessage

@Composable
internal fun ScreenTitle(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
        Text(title, style = MaterialTheme.typography.headlineSmall)
    }
}

/** One table row, each cell as wide as its weight; [end] follows the cells. */
@Composable
internal fun Cells(cells: List<String>, weights: List<Float>, modifier: Modifier = Modifier, bold: Boolean = false, end: @Composable () -> Unit = {}) {
    // Each cell takes weights[i], so a row with more cells than weights would fail.
    Row(modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        cells.forEachIndexed { i, cell -> Text(cell, Modifier.weight(weights[i]), fontWeight = if (bold) FontWeight.Bold else null) }
        end()
    }
}

/**
 * Five weights cover the widest table, Customer with its Point column; rows must have at most five
 * cells.
 */
private val weights = listOf(1f, 2f, 2f, 1.5f, 1f)

/**
 * A form of one field per [initial] value, labelled by [columns]; Simpan needs the first [required] filled and shows
 * what [save] (given the trimmed values) returns. With [rows] a list of [columns] comes beside it: a click on a row
 * loads it into the form, Baru empties the form.
 */
@Composable
internal fun MasterForm(
    title: String, onBack: () -> Unit, columns: List<String>, initial: List<String>, required: Int,
    save: suspend (List<String>) -> String, rows: List<List<String>>? = null, search: MutableState<String>? = null
) {
    // initial is read only on first composition; later changes to the caller's list do not refill
    // the fields.
    val values = remember { initial.toMutableStateList() }
    val scope = rememberCoroutineScope()
    var toast by remember { mutableStateOf<Pair<String, ToastLevel>?>(null) }
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ScreenTitle(title, onBack)
                values.indices.forEach { i ->
                    OutlinedTextField(values[i], { values[i] = it }, Modifier.fillMaxWidth(), label = { Text(columns[i]) }, singleLine = columns[i] != "Alamat")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({
                        val form = values.map { it.trim() }
                        // Example: with columns Kode and Nama required, the warning reads "Kode
                        // dan Nama wajib diisi".
                        if (form.take(required).any { it.isEmpty() }) toast = "${columns.take(required).joinToString(" dan ")} wajib diisi" to ToastLevel.Warning
                        else scope.launch {
                            toast = try {
                                // save runs on Dispatchers.IO; the string it returns becomes a
                                // Success toast, and any Exception becomes a Danger toast.
                                withContext(Dispatchers.IO) { save(form) } to ToastLevel.Success
                            } catch (e: Exception) {
                                "Gagal menyimpan: ${e.message}" to ToastLevel.Danger
                            }
                        }
                    }) { Text("Simpan") }
                    // Baru is shown only with a table and clears every field.
                    if (rows != null) OutlinedButton({ values.indices.forEach { values[it] = "" } }) { Text("Baru") }
                }
            }
            if (rows != null) Column(Modifier.weight(1f)) {
                // The caller owns the search text and filters rows itself; this field only edits
                // that text.
                if (search != null) OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), label = { Text("Cari kode / nama") }, singleLine = true)
                Cells(columns, weights, bold = true)
                HorizontalDivider()
                LazyColumn {
                    // The first cell is the item key, so first-column values must be unique.
                    items(rows, key = { it[0] }) { row ->
                        Cells(row, weights, Modifier.clickable { values.indices.forEach { values[it] = row[it] } })
                        HorizontalDivider()
                    }
                }
            }
        }
        // The toast stays until it is dismissed, and a new save replaces it.
        toast?.let { (message, level) -> ToastMessage(message, level, onDismiss = { toast = null }, modifier = Modifier.align(Alignment.BottomCenter)) }
    }
}
