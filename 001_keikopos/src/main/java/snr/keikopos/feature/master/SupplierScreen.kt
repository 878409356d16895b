/*
 * Builds the supplier master on MasterForm, with its table fed by the repository's supplier flow.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import snr.keikopos.global.AppState
import snr.keikopos.models.SupplierModel

/** Supplier master: the list (refreshed after every save) and a form to add or edit one. */
@Composable
fun SupplierScreen(onMenuToggle: () -> Unit) {
    val repository = AppState.repositorySwitcher.supplierRepository
    // The flow is built once per repository and runs on IO; the table is empty until its first
    // emission.
    val suppliers by remember(repository) { repository.getSupplierFlow().flowOn(Dispatchers.IO) }.collectAsState(emptyList())
    // Kode and nama are required; a blank alamat or telp is stored as null.
    MasterForm("Supplier", onMenuToggle, listOf("Kode", "Nama", "Alamat", "Telp"), List(4) { "" }, 2, { (kode, nama, alamat, telp) ->
        repository.saveSupplier(SupplierModel(kode, nama, alamat.ifBlank { null }, telp.ifBlank { null }))
        "Supplier $kode disimpan"
    }, suppliers.map { listOf(it.kode, it.nama, it.alamat ?: "", it.telp ?: "") })
}
