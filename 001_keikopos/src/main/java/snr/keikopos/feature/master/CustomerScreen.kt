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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.ToastMessage
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.CustomerModel
import snr.keikopos.shared.repository.CustomerRepository

/**
 * Saves the form as customer [kode]. A customer already saved under that kode keeps its points and
 * nonPoint flag (the sale updates them); blank alamat / telp are saved as null.
 */
internal suspend fun saveCustomerForm(repository: CustomerRepository, kode: String, nama: String, alamat: String, telp: String) {
    val existing = repository.getCustomerByKode(kode)
    val form = CustomerModel(kode, nama, alamat.ifBlank { null }, telp.ifBlank { null })
    repository.saveCustomer(existing?.copy(nama = form.nama, alamat = form.alamat, telp = form.telp) ?: form)
}

/** Customer master: the list (searched by kode or nama) and a form to add or edit one. */
@Composable
fun CustomerScreen(onBack: () -> Unit) {
    val repository = AppState.repositorySwitcher.customerRepository
    val scope = rememberCoroutineScope()
    var search by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    var customers by remember { mutableStateOf(emptyList<CustomerModel>()) }
    var kode by remember { mutableStateOf("") }
    var nama by remember { mutableStateOf("") }
    var alamat by remember { mutableStateOf("") }
    var telp by remember { mutableStateOf("") }
    var toastMessage by remember { mutableStateOf<String?>(null) }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    LaunchedEffect(search, reload) {
        customers = withContext(Dispatchers.IO) { repository.getCustomerList(search.trim()) }
    }

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                    Text("Customer", style = MaterialTheme.typography.headlineSmall)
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
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { saveCustomerForm(repository, kode.trim(), nama.trim(), alamat.trim(), telp.trim()) }
                                toastLevel = ToastLevel.Success
                                toastMessage = "Customer ${kode.trim()} disimpan"
                                reload++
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
                OutlinedTextField(search, { search = it }, label = { Text("Cari kode / nama") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text("Kode", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("Nama", Modifier.weight(2f), fontWeight = FontWeight.Bold)
                    Text("Alamat", Modifier.weight(2f), fontWeight = FontWeight.Bold)
                    Text("Telp", Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
                    Text("Point", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider()
                LazyColumn(Modifier.fillMaxSize()) {
                    items(customers, key = { it.kode }) { customer ->
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (customer.kode == kode) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                .clickable {
                                    kode = customer.kode
                                    nama = customer.nama
                                    alamat = customer.alamat ?: ""
                                    telp = customer.telp ?: ""
                                }
                                .padding(8.dp)
                        ) {
                            Text(customer.kode, Modifier.weight(1f))
                            Text(customer.nama, Modifier.weight(2f))
                            Text(customer.alamat ?: "", Modifier.weight(2f))
                            Text(customer.telp ?: "", Modifier.weight(1.5f))
                            Text(formatInputNumber(customer.point ?: 0.0), Modifier.weight(1f))
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
        ToastMessage(toastMessage, toastLevel, onDismiss = { toastMessage = null }, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
