/*
 * Exposes ReturBeliViewModel.onEndDateChange as a (String) -> Unit callback, forwarding each date
 * unchanged.
 */
package snr.keikopos.feature.transaksi.returbeli

internal class ReturBeliEndDateChange(private val viewModel: ReturBeliViewModel) : (String) -> Unit {
    override fun invoke(date: String) = viewModel.onEndDateChange(date)
}
