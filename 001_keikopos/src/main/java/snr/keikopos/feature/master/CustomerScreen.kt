package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.global.AppState
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.CustomerModel
import snr.keikopos.shared.repository.CustomerRepository

/** A customer already saved under [kode] keeps its points and nonPoint flag (the sale updates them); blank alamat / telp: null. */
internal suspend fun saveCustomerForm(repository: CustomerRepository, kode: String, nama: String, alamat: String, telp: String) {
    val form = CustomerModel(kode, nama, alamat.ifBlank { null }, telp.ifBlank { null })
    repository.saveCustomer(repository.getCustomerByKode(kode)?.copy(nama = nama, alamat = form.alamat, telp = form.telp) ?: form)
}

/** Customer master: the list (searched by kode or nama) and a form to add or edit one. */
@Composable
fun CustomerScreen(onBack: () -> Unit) {
    val repository = AppState.repositorySwitcher.customerRepository
    val search = remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    var customers by remember { mutableStateOf(emptyList<CustomerModel>()) }
    LaunchedEffect(search.value, reload) {
        customers = withContext(Dispatchers.IO) { repository.getCustomerList(search.value.trim()) }
    }
    MasterForm("Customer", onBack, listOf("Kode", "Nama", "Alamat", "Telp", "Point"), List(4) { "" }, 2, { (kode, nama, alamat, telp) ->
        saveCustomerForm(repository, kode, nama, alamat, telp)
        reload++
        "Customer $kode disimpan"
    }, customers.map { listOf(it.kode, it.nama, it.alamat ?: "", it.telp ?: "", formatInputNumber(it.point ?: 0.0)) }, search)
}
