/*
 * Forwards the id string to PenjualanViewModel.onHistoryExpand unchanged, as a one-argument
 * function.
 */
package snr.keikopos.feature.transaksi.penjualan

class OnHistoryExpand(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.onHistoryExpand(id)
    }
}
