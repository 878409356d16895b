/*
 * Shows one dismissible, coloured toast for a message and severity. A timer calls the latest
 * onDismiss after autoDismissMillis; a null or blank message renders nothing and starts no timer.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Fixed colours per level, drawn behind white text.
 */
fun ToastLevel.color(): Color = when (this) {
    ToastLevel.Success -> Color(0xFF2E7D32)
    ToastLevel.Info -> Color(0xFF1565C0)
    ToastLevel.Warning -> Color(0xFFEF6C00)
    ToastLevel.Danger -> Color(0xFFC62828)
}

/**
 * One toast: [message] on the colour of [level], with a close button. [onDismiss] runs on close and
 * after [autoDismissMillis] (0 keeps it until closed). Shows nothing while [message] is null or blank.
 */
@Composable
fun ToastMessage(
    message: String?,
    level: ToastLevel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    autoDismissMillis: Long = 3000
) {
    // Returning here also skips the timer below, so a cleared message stops nothing it didn't
    // start.
    if (message.isNullOrBlank()) return
    // The timer calls whichever onDismiss the latest composition passed, without restarting the
    // count.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    if (autoDismissMillis > 0) {
        // The count restarts when the message or level changes. Posting the same text and level
        // again does not restart it.
        LaunchedEffect(message, level) {
            delay(autoDismissMillis)
            currentOnDismiss()
        }
    }
    Surface(modifier = modifier.padding(16.dp).widthIn(max = 480.dp), color = level.color(),
        contentColor = Color.White, shape = RoundedCornerShape(8.dp),
        shadowElevation = 4.dp) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text takes at most the width left beside the close button, so a long message
            // wraps instead of pushing the button off.
            Text(message, Modifier.weight(1f, fill = false))
            // Closing calls onDismiss at once, without waiting for the timer.
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Tutup") }
        }
    }
}
