/*
 * Hosts ReturBeliScreen as a Voyager screen, inside ResponsiveScaleBox and
 * CommonGradientBackground, and wires its back action to the navigator.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturBeliFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless a Voyager Navigator provides this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back removes this screen from the navigator stack.
                ReturBeliScreen(onBack = { navigator.pop() })
            }
        }
    }
}
