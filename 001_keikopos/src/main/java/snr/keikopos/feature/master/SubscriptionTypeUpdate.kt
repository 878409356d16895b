package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.services.AuthService

suspend fun subscriptionTypeUpdate(
    sessionManager: SessionManager,
    onDismiss: () -> Unit,
    authService: AuthService,
    selectedType: MutableState<String>
) {
    sessionManager.muEmail?.let { email ->
        try {
            authService.updateSubscription(
                email, 
                selectedType.value, 
                sessionManager.muExpired ?: ""
            )
        } catch (e: Exception) {
            // Failure is ignored; the session is still updated below
        }
    }
    // The session type is set even when no email is stored or the remote update failed
    sessionManager.muType = selectedType.value
    onDismiss()
}
