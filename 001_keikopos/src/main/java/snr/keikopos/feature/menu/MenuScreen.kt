/*
 * Builds the main menu from the flat menuEntries list, with one column of buttons for each group.
 * A click pushes a new screen onto the Voyager navigator or marks the entry's dialog as open. The
 * open entry is held in remembered state, and its dialog is composed over the menu until its
 * dismiss callback clears that state. The header shows the store and user names from AppState's
 * session manager.
 */
package snr.keikopos.feature.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.master.SubscriptionDialog
import snr.keikopos.feature.master.SupplierFullScreenBinding
import snr.keikopos.feature.transaksi.pembelian.PembelianFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.feature.transaksi.returjual.ReturJualFullScreenBinding
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * One menu button: it pushes [screen] (the trailing lambda), or shows [dialog] over the menu until
 * the dialog calls its onDismiss, e.g. MenuEntry("Pengaturan", "Langganan", dialog = { SomeDialog(it) }).
 * Buttons are shown per [group] in list order.
 */
class MenuEntry(
    val group: String,
    val label: String,
    val dialog: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
    val screen: (() -> Screen)? = null
)

/** The menu: one line per screen or dialog. */
val menuEntries: List<MenuEntry> = listOf(
    MenuEntry("Master", "Barang") { BarangFullScreenBinding() },
    MenuEntry("Master", "Customer") { CustomerFullScreenBinding() },
    MenuEntry("Master", "Supplier") { SupplierFullScreenBinding() },
    MenuEntry("Master", "Perusahaan") { PerusahaanFullScreenBinding() },
    MenuEntry("Transaksi", "Penjualan") { PenjualanFullScreenBinding() },
    MenuEntry("Transaksi", "Retur Jual") { ReturJualFullScreenBinding() },
    MenuEntry("Transaksi", "Pembelian") { PembelianFullScreenBinding() },
    MenuEntry("Transaksi", "Retur Beli") { ReturBeliFullScreenBinding() },
    MenuEntry("Pengaturan", "Langganan", dialog = { SubscriptionDialog(it) }),
)

/**
 * Has no constructor parameters, so everything it shows comes from menuEntries and AppState.
 */
class MenuScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Null means no dialog is open. It holds the whole entry so that the line drawing the
        // dialog can call entry.dialog directly.
        var openDialog by remember { mutableStateOf<MenuEntry?>(null) }
        ResponsiveScaleBox {
            CommonGradientBackground {
                Column(Modifier.fillMaxWidth().padding(32.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    Text("KeikoPOS", style = MaterialTheme.typography.headlineLarge)
                    // A null userName leaves the text after the separator empty, e.g. "Toko A · ".
                    // storeName is printed as it stands.
                    Text(
                        "${AppState.sessionManager.storeName} · ${AppState.sessionManager.userName ?: ""}",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                        // groupBy keeps groups in the order they first appear in menuEntries, so
                        // the columns run Master, Transaksi, Pengaturan from left to right. A
                        // group label spelled differently starts its own column.
                        menuEntries.groupBy { it.group }.forEach { (group, entries) ->
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(group, style = MaterialTheme.typography.titleLarge)
                                // The screen factory runs on every click, so each push gets a new
                                // Screen instance. An entry that had both screen and dialog would
                                // push the screen and also open the dialog.
                                entries.forEach { entry ->
                                    Button(
                                        onClick = {
                                            entry.screen?.let { navigator.push(it()) }
                                            if (entry.dialog != null) openDialog = entry
                                        },
                                        modifier = Modifier.width(220.dp)
                                    ) { Text(entry.label) }
                                }
                            }
                        }
                    }
                }
                // This comes after the Column inside the background, so the dialog draws over the
                // menu. The lambda passed as onDismiss sets openDialog back to null, which removes
                // the dialog on the next recomposition. Entries without a dialog never set
                // openDialog.
                openDialog?.dialog?.invoke { openDialog = null }
            }
        }
    }
}
