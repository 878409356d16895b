/*
 * Exposes ReturBeliViewModel.onStartDateChange as a (String) -> Unit callback, forwarding each
 * date unchanged.
 */
package snr.keikopos.feature.transaksi.returbeli

internal class ReturBeliStartDateChange(private val viewModel: ReturBeliViewModel) : (String) -> Unit {
    override fun invoke(date: String) = viewModel.onStartDateChange(date)
}
