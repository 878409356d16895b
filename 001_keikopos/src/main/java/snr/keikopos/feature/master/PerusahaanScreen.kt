package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.ToastMessage

/** Writes the company profile to the session settings (each value trimmed); receipts print it. */
internal fun saveCompanyProfile(sessionManager: SessionManager, name: String, address: String, phone: String, npwp: String) {
    sessionManager.storeName = name.trim()
    sessionManager.storeAddress = address.trim()
    sessionManager.storePhone = phone.trim()
    sessionManager.storeNpwp = npwp.trim()
}

/** Company profile: store name, address, phone and NPWP, kept in the session settings. */
@Composable
fun PerusahaanScreen(onMenuToggle: () -> Unit) {
    val sessionManager = AppState.sessionManager
    var name by remember { mutableStateOf(sessionManager.storeName) }
    var address by remember { mutableStateOf(sessionManager.storeAddress) }
    var phone by remember { mutableStateOf(sessionManager.storePhone) }
    var npwp by remember { mutableStateOf(sessionManager.storeNpwp) }
    var toastMessage by remember { mutableStateOf<String?>(null) }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp).width(480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onMenuToggle) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
                Text("Perusahaan", style = MaterialTheme.typography.headlineSmall)
            }
            OutlinedTextField(name, { name = it }, label = { Text("Nama Toko") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(address, { address = it }, label = { Text("Alamat") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone, { phone = it }, label = { Text("Telp") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(npwp, { npwp = it }, label = { Text("NPWP") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = {
                if (name.isBlank()) {
                    toastLevel = ToastLevel.Warning
                    toastMessage = "Nama toko wajib diisi"
                    return@Button
                }
                try {
                    saveCompanyProfile(sessionManager, name, address, phone, npwp)
                    toastLevel = ToastLevel.Success
                    toastMessage = "Data perusahaan disimpan"
                } catch (e: Exception) {
                    toastLevel = ToastLevel.Danger
                    toastMessage = "Gagal menyimpan: ${e.message}"
                }
            }) { Text("Simpan") }
        }
        ToastMessage(toastMessage, toastLevel, onDismiss = { toastMessage = null }, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
