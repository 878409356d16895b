/*
 * A navigator screen that shows the item master at responsive scale on the common gradient
 * background, with Kembali popping it off the stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BarangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // remember(navigator) keeps the same onBack lambda across recompositions while the
                // navigator is unchanged.
                BarangScreen(
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
