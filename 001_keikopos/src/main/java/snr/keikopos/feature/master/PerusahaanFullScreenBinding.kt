/*
 * Shows PerusahaanScreen as a full-screen Voyager destination, scaled by ResponsiveScaleBox and
 * drawn over the common gradient background.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PerusahaanFullScreenBinding : Screen{
    @Composable
    override fun Content() {
        // Throws unless a Voyager Navigator encloses this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // The menu toggle pops this screen, going back to the previous one.
                PerusahaanScreen(onMenuToggle = { navigator.pop() })
            }
        }
    }
}
