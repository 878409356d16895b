/*
 * Forwards the filter string to PenjualanViewModel.onHistoryDateFilterChange unchanged, without
 * validating it here.
 */
package snr.keikopos.feature.transaksi.penjualan

class OnHistoryDateFilterChange(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(filter: String) {
        viewModel.onHistoryDateFilterChange(filter)
    }
}
