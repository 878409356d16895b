package snr.keikopos.feature.master

import androidx.compose.foundation.background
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.ToastMessage
import snr.keikopos.models.SupplierModel

/** Supplier master: the list (refreshed after every save) and a form to add or edit one. */
@Composable
fun SupplierScreen(onMenuToggle: () -> Unit) {
    val repository = AppState.repositorySwitcher.supplierRepository
    val scope = rememberCoroutineScope()
    val suppliers by remember(repository) { repository.getSupplierFlow().flowOn(Dispatchers.IO) }.collectAsState(emptyList())
    var kode by remember { mutableStateOf("") }
    var nama by remember { mutableStateOf("") }
    var alamat by remember { mutableStateOf("") }
    var telp by remember { mutableStateOf("") }
    var toastMessage by remember { mutableStateOf<String?>(null) }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onMenuToggle) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                    Text("Supplier", style = MaterialTheme.typography.headlineSmall)
                }
                OutlinedTextField(kode, { kode = it }, label = { Text("Kode") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(nama, { nama = it }, label = { Text("Nama") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(alamat, { alamat = it }, label = { Text("Alamat") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(telp, { telp = it }, label = { Text("Telp") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        if (kode.isBlank() || nama.isBlank()) {
                            toastLevel = ToastLevel.Warning
                            toastMessage = "Kode dan nama wajib diisi"
                            return@Button
                        }
                        val supplier = SupplierModel(kode.trim(), nama.trim(), alamat.trim().ifBlank { null }, telp.trim().ifBlank { null })
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { repository.saveSupplier(supplier) }
                                toastLevel = ToastLevel.Success
                                toastMessage = "Supplier ${supplier.kode} disimpan"
                            } catch (e: Exception) {
                                toastLevel = ToastLevel.Danger
                                toastMessage = "Gagal menyimpan: ${e.message}"
                            }
                        }
                    }) { Text("Simpan") }
                    OutlinedButton(onClick = { kode = ""; nama = ""; alamat = ""; telp = "" }) { Text("Baru") }
                }
            }
            Column(Modifier.weight(1f).fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text("Kode", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("Nama", Modifier.weight(2f), fontWeight = FontWeight.Bold)
                    Text("Alamat", Modifier.weight(2f), fontWeight = FontWeight.Bold)
                    Text("Telp", Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider()
                LazyColumn(Modifier.fillMaxSize()) {
                    items(suppliers, key = { it.kode }) { supplier ->
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (supplier.kode == kode) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                .clickable {
                                    kode = supplier.kode
                                    nama = supplier.nama
                                    alamat = supplier.alamat ?: ""
                                    telp = supplier.telp ?: ""
                                }
                                .padding(8.dp)
                        ) {
                            Text(supplier.kode, Modifier.weight(1f))
                            Text(supplier.nama, Modifier.weight(2f))
                            Text(supplier.alamat ?: "", Modifier.weight(2f))
                            Text(supplier.telp ?: "", Modifier.weight(1.5f))
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
        ToastMessage(toastMessage, toastLevel, onDismiss = { toastMessage = null }, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
