package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.services.AuthService

private val subscriptionTypes = listOf("FREE", "BASIC", "PREMIUM")

/**
 * Shows the session's subscription type and saves the chosen one through subscriptionTypeUpdate,
 * which closes the dialog.
 */
@Composable
fun SubscriptionDialog(onDismiss: () -> Unit) {
    val sessionManager = AppState.sessionManager
    val scope = rememberCoroutineScope()
    val selectedType = remember { mutableStateOf(sessionManager.muType ?: subscriptionTypes.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tipe langganan") },
        text = {
            Column {
                Text("Tipe saat ini: ${sessionManager.muType ?: "-"}")
                subscriptionTypes.forEach { type ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = selectedType.value == type, onClick = { selectedType.value = type }).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = selectedType.value == type, onClick = null)
                        Text(type)
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { scope.launch { subscriptionTypeUpdate(sessionManager, onDismiss, AuthService(), selectedType) } }) {
                Text("Simpan")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}
