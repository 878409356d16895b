/*
 * Shows the customer screen as a Voyager Screen inside a scaling box and gradient background, with
 * its back action popping the current navigator.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class CustomerFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Remembering onBack keyed on navigator keeps the same lambda across
                // recompositions until the navigator changes.
                CustomerScreen(
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
