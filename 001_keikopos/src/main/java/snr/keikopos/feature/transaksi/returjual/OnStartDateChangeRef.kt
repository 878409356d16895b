/*
 * Forwards each start-date string, unchanged, to the view model as a (String) -> Unit function.
 */
package snr.keikopos.feature.transaksi.returjual

internal class OnStartDateChangeRef(
    private val viewModel: ReturJualViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onStartDateChange(value)
    }
}
