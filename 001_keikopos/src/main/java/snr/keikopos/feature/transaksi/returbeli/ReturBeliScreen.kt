/*
 * Opens the purchase-return history on the shared ReturHistory screen, labelling the party column
 * "Supplier". It passes no date-filter callback, so the screen shows no filter dropdown and no
 * expandable lines, only the search field and the start / end date fields.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.returjual.ReturHistory

/** Purchase-return history: search and start / end dates. */
@Composable
fun ReturBeliScreen(onBack: () -> Unit) {
    // Created once for as long as the screen stays in the composition.
    val viewModel = remember { ReturBeliViewModel(DatabaseHelper.database.returDao()) }
    ReturHistory(
        "Retur Beli", "Supplier", viewModel, onBack, remember(viewModel) { ReturBeliSearchTermChange(viewModel) },
        remember(viewModel) { ReturBeliStartDateChange(viewModel) }, remember(viewModel) { ReturBeliEndDateChange(viewModel) }
    )
}
