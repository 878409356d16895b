/*
 * Forwards each search-term string, unchanged, to the view model as a (String) -> Unit function.
 */
package snr.keikopos.feature.transaksi.returjual

internal class OnSearchTermChangeRef(
    private val viewModel: ReturJualViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onSearchTermChange(value)
    }
}
