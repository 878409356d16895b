/*
 * Places the sales screen in Voyager navigation. The view model is built once with app-wide
 * services and is cleared when the screen leaves composition; going back pops the navigator.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PenjualanFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = remember { PenjualanViewModel(AppState.repositorySwitcher, AppState.sessionManager, AppState.receiptService) }
        DisposableEffect(viewModel) { onDispose { viewModel.clear() } }
        ResponsiveScaleBox {
            CommonGradientBackground { PenjualanScreen(viewModel) { navigator.pop() } }
        }
    }
}
