/*
 * Key-event handler that sets showCariDialog to true on F5 and returns true, consuming the event;
 * any other event returns false.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ShowCariOnF5KodeHandler(
    private val showCariDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Only KeyDown matches, so releasing F5 is passed on.
        return if (it.type == KeyEventType.KeyDown && it.key == Key.F5) {
            showCariDialog.value = true
            true
        } else false
    }
}
