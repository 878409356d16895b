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
        // One view model per visit, on the program's real repositories, session and printer. Its
        // scope is cancelled when the screen leaves the composition.
        val viewModel = remember {
            PenjualanViewModel(AppState.repositorySwitcher, AppState.sessionManager, AppState.receiptService)
        }
        DisposableEffect(viewModel) { onDispose { viewModel.clear() } }
        ResponsiveScaleBox {
            CommonGradientBackground {
                PenjualanScreen(
                    viewModel = viewModel,
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
