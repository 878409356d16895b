package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PembelianFullScreenBinding : Screen {
    // Made with the screen (the menu click), not during composition: what the view model's init
    // loads from another thread into a state created inside a composition not yet applied is lost.
    private val viewModel = PembelianViewModel(AppState.repositorySwitcher, AppState.sessionManager)

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PembelianScreen(viewModel, onBack = { navigator.pop() })
            }
        }
    }
}
