/*
 * Exposes ReturBeliViewModel.onSearchTermChange as a (String) -> Unit callback, forwarding each
 * term unchanged.
 */
package snr.keikopos.feature.transaksi.returbeli

internal class ReturBeliSearchTermChange(private val viewModel: ReturBeliViewModel) : (String) -> Unit {
    override fun invoke(term: String) = viewModel.onSearchTermChange(term)
}
