/*
 * Wraps PenjualanViewModel.closeSupervisorPin in a no-argument function object that callers can
 * pass as a lambda.
 */
package snr.keikopos.feature.transaksi.penjualan

class CloseSupervisorPin(private val viewModel: PenjualanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSupervisorPin()
    }
}
