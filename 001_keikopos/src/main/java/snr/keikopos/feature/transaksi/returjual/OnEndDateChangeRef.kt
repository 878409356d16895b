/*
 * Forwards each end-date string, unchanged, to the view model as a (String) -> Unit function.
 */
package snr.keikopos.feature.transaksi.returjual

internal class OnEndDateChangeRef(
    private val viewModel: ReturJualViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onEndDateChange(value)
    }
}
