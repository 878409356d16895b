/*
 * Holds the sale screen's observable state and the shared resources its extension functions use:
 * repositories looked up through the switcher, a background coroutine scope, string-keyed jobs and
 * a held callback. Extension functions replace state through copy, and each assignment to the
 * Compose state notifies whatever reads it. Creating the view model starts loading initial data at
 * once, so the switcher and session manager must be usable before construction.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.EDCRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.MopulPostpaidRepository
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.UserRepository

class PenjualanViewModel(
    internal val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
    internal val receiptService: ReceiptService
) {
    /**
     * Each repository is a getter, not a stored value, so every access asks the switcher again and
     * gets whichever repository it returns at that moment.
     */
    internal val localJualRepository: JualRepository get() = repositorySwitcher.localJualRepository
    internal val jualRepository: JualRepository get() = repositorySwitcher.jualRepository
    internal val barangRepository: BarangRepository get() = repositorySwitcher.barangRepository
    internal val customerRepository: CustomerRepository get() = repositorySwitcher.customerRepository
    internal val edcRepository: EDCRepository get() = repositorySwitcher.EDCRepository
    internal val lokasiRepository: LokasiRepository get() = repositorySwitcher.lokasiRepository
    internal val mopulPrepaidRepository: MopulPrepaidRepository get() = repositorySwitcher.mopulPrepaidRepository
    internal val mopulPostpaidRepository: MopulPostpaidRepository get() = repositorySwitcher.mopulPostpaidRepository
    internal val userRepository: UserRepository get() = repositorySwitcher.userRepository
    internal val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.hakAksesRepository

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and the Default
     * dispatcher runs work off the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One job per string key; putting a job under a key already present replaces the stored
     * reference but does not cancel the earlier job.
     */
    internal val mopulStatusJobs = mutableMapOf<String, Job>()
    /**
     * Null means no action is waiting; a non-null value is kept until code sets it back.
     */
    internal var pendingAuthAction: (() -> Unit)? = null

    // Mobile number prefixes per operator
    internal val indosat = listOf("0814", "0815", "0816", "0855", "0856", "0857", "0858")
    /**
     * Across all six lists every entry is a four-character string starting with 08 and none
     * repeats, so checking the lists in any order gives the same match for a given prefix.
     */
    internal val xl = listOf("0817", "0818", "0819", "0859", "0877", "0878")
    internal val axis = listOf("0838", "0837", "0831", "0832")
    internal val telkomsel = listOf("0812", "0813", "0852", "0853", "0821", "0823", "0822", "0851")
    internal val smartfren = listOf("0881", "0882", "0883", "0884", "0885", "0886", "0887", "0888")
    internal val three = listOf("0896", "0897", "0898", "0899", "0895")

    /**
     * isLoading stays true and noTrx empty until the initial data arrives. The toggles and panel
     * states start from sessionManager.
     */
    var state by mutableStateOf(
        PenjualanState(
            noTrx = "",
            isLoading = true,
            autoQty = sessionManager.autoQty,
            autoDisc = sessionManager.autoDisc,
            manualPrice = sessionManager.manualPrice,
            isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded,
            isPpobExpanded = sessionManager.isPpobExpanded,
            lokasiInput = sessionManager.lokasi,
        )
    )
        /**
         * Only code in this module can assign state, while the UI can read it but never replace
         * it.
         */
        internal set

    /**
     * Property initializers and init blocks run in declaration order, so loadInitialData starts
     * with scope, the job map and state already set.
     */
    init {
        loadInitialData()
    }

}
