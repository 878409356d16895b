/*
 * Forwards the category string to PenjualanViewModel.onHistorySearchCategoryChange unchanged, as a
 * one-argument function object.
 */
package snr.keikopos.feature.transaksi.penjualan

class OnHistorySearchCategoryChange(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(category: String) {
        viewModel.onHistorySearchCategoryChange(category)
    }
}
