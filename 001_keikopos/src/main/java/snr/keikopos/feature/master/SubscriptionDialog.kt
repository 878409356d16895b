/*
 * Shows the current subscription type with a radio choice of FREE, BASIC or PREMIUM, and passes
 * the choice to subscriptionTypeUpdate in a coroutine when Simpan is pressed.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.services.AuthService

/** Saves the chosen subscription type through subscriptionTypeUpdate, which closes the dialog. */
@Composable
fun SubscriptionDialog(onDismiss: () -> Unit) {
    val session = AppState.sessionManager
    val scope = rememberCoroutineScope()
    // The choice starts at the stored type, or FREE when none is stored.
    val selected = remember { mutableStateOf(session.muType ?: "FREE") }
    // The title shows "-" when no type is stored, and Batal dismisses the dialog without saving.
    SimpanDialog("Tipe langganan: ${session.muType ?: "-"}", onDismiss, { scope.launch { subscriptionTypeUpdate(session, onDismiss, AuthService(), selected) } }) {
        listOf("FREE", "BASIC", "PREMIUM").forEach { type ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected.value == type, { selected.value = type })
                Text(type)
            }
        }
    }
}
