package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState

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
    val session = AppState.sessionManager
    val profile = listOf(session.storeName, session.storeAddress, session.storePhone, session.storeNpwp)
    MasterForm("Perusahaan", onMenuToggle, listOf("Nama Toko", "Alamat", "Telp", "NPWP"), profile, 1, { (name, address, phone, npwp) ->
        saveCompanyProfile(session, name, address, phone, npwp)
        "Data perusahaan disimpan"
    })
}
