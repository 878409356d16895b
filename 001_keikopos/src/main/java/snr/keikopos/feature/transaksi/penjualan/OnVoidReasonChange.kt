/*
 * Forwards the reason string to PenjualanViewModel.onVoidReasonChange unchanged, without any
 * checks made here.
 */
package snr.keikopos.feature.transaksi.penjualan

class OnVoidReasonChange(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(reason: String) {
        viewModel.onVoidReasonChange(reason)
    }
}
