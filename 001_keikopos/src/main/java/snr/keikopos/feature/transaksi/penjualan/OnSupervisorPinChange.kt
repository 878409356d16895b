/*
 * Forwards the pin string to PenjualanViewModel.onSupervisorPinChange unchanged, without any
 * checks made here.
 */
package snr.keikopos.feature.transaksi.penjualan

class OnSupervisorPinChange(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(pin: String) {
        viewModel.onSupervisorPinChange(pin)
    }
}
