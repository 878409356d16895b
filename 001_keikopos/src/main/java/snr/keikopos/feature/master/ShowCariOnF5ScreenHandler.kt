/*
 * Handles key events for showCariDialog: an F5 KeyDown sets the state true and returns true so the
 * event stops there; anything else returns false.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ShowCariOnF5ScreenHandler(
    private val showCariDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        return if (it.type == KeyEventType.KeyDown && it.key == Key.F5) {
            // Repeated F5 presses just write true again.
            showCariDialog.value = true
            true
        } else false
    }
}
