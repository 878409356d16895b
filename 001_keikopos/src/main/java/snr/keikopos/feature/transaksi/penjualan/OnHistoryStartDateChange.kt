/*
 * Forwards the date string to PenjualanViewModel.onHistoryStartDateChange unchanged, with no
 * parsing done here.
 */
package snr.keikopos.feature.transaksi.penjualan

class OnHistoryStartDateChange(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(date: String) {
        viewModel.onHistoryStartDateChange(date)
    }
}
