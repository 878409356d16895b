/*
 * Keeps the state of a purchase (pembelian) screen as one Compose-observable PembelianState and
 * swaps in a modified copy on every user event. Repositories are fetched from the
 * RepositorySwitcher on each access, so the implementation serving a call is chosen at that
 * moment. Construction launches two coroutines on the one-slot scope: one fills the supplier and
 * location lists, the other seeds an empty purchase header. History events (filter, dates, page,
 * view toggle) write state first and then launch loadHistory, so the load reads the new values.
 * Actions that need another user's approval wait in pendingAuthAction until confirmAuth matches
 * that user's password.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateFilter
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

class PembelianViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager
) {
    // One coroutine at a time: each load writes state as a read-copy-write, and the start's loads
    // (loadInitialData, newTransaction) would otherwise overwrite each other's results.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // REPOSITORIES (Switchers/Facades)
    internal val localBeliRepository get() = repositorySwitcher.localBeliRepository
    internal val beliRepository get() = repositorySwitcher.beliRepository
    internal val supplierRepository get() = repositorySwitcher.supplierRepository
    internal val lokasiRepository get() = repositorySwitcher.lokasiRepository
    internal val barangRepository get() = repositorySwitcher.barangRepository
    
    internal val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    internal val userRepository get() = repositorySwitcher.userRepository

    /**
     * Single source of truth for the UI; the setter is internal, so outside code only changes it
     * through the event methods below.
     */
    var state by mutableStateOf(PembelianState())
        internal set

    // Variabel untuk menyimpan fungsi apa yang harus jalan SETELAH login berhasil
    internal var pendingAuthAction: (() -> Unit)? = null

    /**
     * Both calls only launch on scope and return at once, so the constructor does not wait for any
     * data.
     */
    init {
        loadInitialData()
        newTransaction()
    }

    internal fun loadInitialData() {
        scope.launch {
            loadSuppliers()
            loadLokasi()
        }
    }

    /**
     * Takes just the first emission of the supplier flow, so later changes to suppliers do not
     * reach the list until this runs again.
     */
    internal suspend fun loadSuppliers() {
        try {
            val list = supplierRepository.getSupplierFlow().first()
            state = state.copy(listSupplier = list)
        } catch (e: Exception) {
            println("Error load suppliers: ${e.message}")
            // On failure the old supplier list is kept and a red toast is shown instead.
            state = state.copy(toastMessage = "Gagal memuat supplier: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    internal suspend fun loadLokasi() {
        try {
            val list = lokasiRepository.getLokasiList()

            // An empty result leaves listLokasi and selectedLokasi untouched, with no toast.
            if (list.isNotEmpty()) {
                // Ambil lokasi pertama sebagai default
                val defaultLokasi = list.firstOrNull()?.kode ?: "TK"
                state = state.copy(
                    listLokasi = list,
                    selectedLokasi = defaultLokasi
                )
            }
        } catch (e: Exception) {
            println("Error load lokasi: ${e.message}")
            state = state.copy(toastMessage = "Gagal memuat lokasi: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value)
    }

    /**
     * Page goes back to 1 so a new filter never opens on a page beyond the new result count.
     */
    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // Date edits trigger a reload only under the custom filter; under other filters the stored
        // dates are kept but not used.
        if (state.historyDateFilter == DateFilter.CUSTOM.label) {
            scope.launch { loadHistory() }
        }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == DateFilter.CUSTOM.label) {
            scope.launch { loadHistory() }
        }
    }

    /**
     * The page number is taken as given, with no bounds check here.
     */
    fun onPageChange(page: Int) {
        state = state.copy(currentPage = page)
        scope.launch { loadHistory() }
    }

    fun toggleView() {
        state = state.copy(isHistoryView = !state.isHistoryView)
        // Reads the value just flipped; leaving history starts a new transaction, which clears the
        // cart and pending updates.
        if (state.isHistoryView) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    /**
     * Each call makes a new UUID and transaction number, and supplier "000"/"UMUM" with zero
     * totals is the default header.
     */
    internal fun newTransaction() {
        scope.launch {
            val trxNo = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN)
            
            state = state.copy(
                beliHead = BeliHeadModel(
                    id = java.util.UUID.randomUUID().toString(), // Generate Unique ID (Clean UUID)
                    noTrx = trxNo,
                    kodeSupplier = "000",
                    supplier = "UMUM",
                    subTotal = 0.0,
                    discount = 0.0,
                    ppn = 0.0,
                    total = 0.0,
                    bayar = 0.0,
                    isUpdate = true,
                    userId = sessionManager.userId
                ),
                cartItems = emptyList(),
                pendingBarangUpdates = emptyList(), pendingBarangMultiPriceUpdates = emptyList(),
                isItemSelected = false,
                listMultiPrice = emptyList(),
                listSupplierPrice = emptyList()
            )
        }
    }

    // --- ACTIONS ---

    fun onSupplierChange(kode: String) {
        // A kode missing from listSupplier still gets stored, with the name set to "RESERVED".
        val supplier = state.listSupplier.find { it.kode == kode }
        state = state.copy(
            beliHead = state.beliHead.copy(
                kodeSupplier = kode, 
                supplier = supplier?.nama ?: "RESERVED"
            )
        )
    }

    fun onLokasiChange(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    fun onKodeInputChange(value: String) {
        state = state.copy(inputKodeBrg = value)
    }

    // --- HELPERS & ACTIONS ---

    fun resetFocus() {
        state = state.copy(focusTarget = PembelianState.FocusTarget.None)
    }

    /**
     * Only the message is cleared; toastLevel keeps its last value until the next toast sets it.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    fun updateFocusTarget(target: PembelianState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    // --- AUTH FLOW LOGIC ---

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(
            authState = state.authState.copy(
                selectedAuthUser = user
            )
        )
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(
            authState = state.authState.copy(
                authPasswordInput = value
            )
        )
    }

    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(isAuthOpen = false))
        // Dropping the action means a later confirmAuth cannot run an action from a dialog that
        // was cancelled.
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // With no user picked, confirming does nothing and sets no error.
        val target = state.authState.selectedAuthUser ?: return
        
        if (target.password == state.authState.authPasswordInput) {
            // SUKSES LOGIN -> Jalankan Aksi
            val actionToRun = pendingAuthAction
            // The action was read into actionToRun first, so clearing pendingAuthAction here does
            // not lose it, and an action that sets a new pendingAuthAction is not wiped
            // afterwards.
            state = state.copy(authState = state.authState.copy(isAuthOpen = false))
            pendingAuthAction = null
            actionToRun?.invoke()
        } else {
            // On a wrong password the dialog stays open and the pending action is kept for another
            // try.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

    // --- ITEM MANIPULATION ---

    fun closeEditItem() {
        // -1 marks that no cart row is being edited.
        state = state.copy(showEditItemModal = false, editItemIndex = -1)
    }

    fun onEditQtyChange(value: String) {
        state = state.copy(editQtyInput = value)
    }

    fun onEditHPPChange(value: String) {
        state = state.copy(editHPPInput = value)
    }

    fun onEditDiscountChange(value: String) {
        state = state.copy(editDiscountInput = value)
    }

    fun onEditSatuanChange(value: String) {
        // Auto-update HPP otomatis dari Multi Price saat ganti satuan
        val matchingPrice = state.listMultiPrice.find { it.satuan == value }
        // For example, with modal 15000.0 the field becomes "15000", with 12.5 it becomes "12.5",
        // and with a null modal it becomes "0".
        val newHpp = if (matchingPrice != null) {
            val h = matchingPrice.modal ?: 0.0
            // Whole numbers are shown without a trailing ".0", so the text field shows them as
            // typed.
            if (h == h.toLong().toDouble()) h.toLong().toString() else h.toString()
        } else {
            state.editHPPInput // Kalau tdk ada di MultiPrice, tetap pakai HPP lama
        }

        state = state.copy(
            editSatuanInput = value,
            editHPPInput = newHpp
        )
    }

    fun onEditLokasiChange(value: String) {
        state = state.copy(editLokasiInput = value)
    }

    fun toggleSupplierInfo() {
        state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded)
    }

    // Kembalikan input barang ke nilai awal
    internal fun resetInput() {
        // Quantity goes back to 1 rather than 0, so the next scanned item counts as one unit by
        // default.
        state = state.copy(
            inputKodeBrg = "",
            inputQty = 1.0,
            inputHPP = 0.0,
            inputDiscount = 0.0,
            selectedBarang = null,
            suggestions = emptyList(),
            showSuggestions = false,
            isItemSelected = false
        )
    }

}
