/*
 * Forwards an index to PenjualanViewModel.editHistory unchanged, with no range check made here.
 */
package snr.keikopos.feature.transaksi.penjualan

class EditHistory(private val viewModel: PenjualanViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.editHistory(index)
    }
}
