package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel

/** The hak akses right that lets a user void (delete) a sale without a supervisor PIN. */
private const val VOID_RIGHT = "Void"

// ── Filters: each change reloads the lists ───────────────────────────────────
fun PenjualanViewModel.onHistoryDateFilterChange(filter: String) {
    state = state.copy(historyDateFilter = filter)
    loadTransactions()
}

fun PenjualanViewModel.onHistoryStartDateChange(date: String) {
    state = state.copy(historyStartDate = date)
    loadTransactions()
}

fun PenjualanViewModel.onHistoryEndDateChange(date: String) {
    state = state.copy(historyEndDate = date)
    loadTransactions()
}

fun PenjualanViewModel.onHistorySearchChange(query: String) {
    state = state.copy(historySearchQuery = query)
    loadTransactions()
}

// The category only narrows the loaded rows (PenjualanState.visibleHistory), so nothing reloads.
fun PenjualanViewModel.onHistorySearchCategoryChange(category: String) {
    state = state.copy(historySearchCategory = category)
}

// ── Rows ─────────────────────────────────────────────────────────────────────
/**
 * Opens or closes the row with this head id. Its details are read before this returns (not in
 * scope), so a caller can take them from historyDetails at once, as reprintHistory does; once
 * read they stay cached.
 */
fun PenjualanViewModel.onHistoryExpand(id: String) {
    if (state.historyDetails[id] == null) {
        val noTrx = state.historyList.find { it.id == id }?.noTrx ?: id
        try {
            val details = runBlocking { localJualRepository.getJualDetails(noTrx) }
            state = state.copy(historyDetails = state.historyDetails + (id to details))
        } catch (e: Exception) {
            notify("Gagal memuat detail transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
    state = state.copy(expandedHistoryId = if (state.expandedHistoryId == id) null else id)
}

/** Loads the sale into the cart on the transaction tab; saving it again replaces it. */
fun PenjualanViewModel.editHistory(index: Int) {
    val item = state.historyList.getOrNull(index) ?: return
    state = state.copy(activeTab = PenjualanTab.TRANSACTION, isEditing = true)
    loadHistoryDetails(item)
}

/** Asks the void reason first; confirmVoidReason goes on. */
fun PenjualanViewModel.deleteHistory(index: Int) {
    val item = state.historyList.getOrNull(index) ?: return
    state = state.copy(showVoidReasonDialog = true, voidReason = "", voidNoTrx = item.noTrx)
}

fun PenjualanViewModel.onVoidReasonChange(reason: String) {
    state = state.copy(voidReason = reason)
}

fun PenjualanViewModel.closeVoidReason() {
    state = state.copy(showVoidReasonDialog = false, voidReason = "", voidNoTrx = null)
}

/**
 * With a reason given, the sale is voided at once when the session user's hak akses has the Void
 * right; otherwise the void waits in pendingAuthAction for a supervisor PIN.
 */
fun PenjualanViewModel.confirmVoidReason() {
    val noTrx = state.voidNoTrx ?: return
    val reason = state.voidReason.trim()
    if (reason.isEmpty()) {
        notify("Alasan pembatalan wajib diisi", ToastLevel.Warning)
        return
    }
    closeVoidReason()
    val action = { voidSale(noTrx, reason) }
    // A missing hak akses counts as having no Void right.
    if (sessionManager.currentHakAkses?.hasPermission(VOID_RIGHT) == true) {
        action()
    } else {
        pendingAuthAction = action
        state = state.copy(showSupervisorPinDialog = true, supervisorPin = "", supervisorPinError = null)
    }
}

fun PenjualanViewModel.onSupervisorPinChange(pin: String) {
    state = state.copy(supervisorPin = pin, supervisorPinError = null)
}

fun PenjualanViewModel.closeSupervisorPin() {
    state = state.copy(showSupervisorPinDialog = false, supervisorPin = "", supervisorPinError = null)
    pendingAuthAction = null
}

/**
 * The PIN is the password of a user whose level's hak akses has the Void right. A wrong PIN keeps
 * the dialog open with an error and runs nothing.
 */
fun PenjualanViewModel.confirmSupervisorPin() {
    val pin = state.supervisorPin
    scope.launch {
        try {
            val levels = hakAksesRepository.getAllHakAkses().filter { it.hasPermission(VOID_RIGHT) }.map { it.level }
            val granted = pin.isNotEmpty() &&
                userRepository.getAllUsers().any { (it.level ?: "") in levels && it.password == pin }
            if (granted) {
                val action = pendingAuthAction
                pendingAuthAction = null
                state = state.copy(showSupervisorPinDialog = false, supervisorPin = "", supervisorPinError = null)
                action?.invoke()
            } else {
                state = state.copy(supervisorPinError = "PIN supervisor salah")
            }
        } catch (e: Exception) {
            notify("Gagal memeriksa PIN: ${e.message}", ToastLevel.Danger)
        }
    }
}

private fun PenjualanViewModel.voidSale(noTrx: String, reason: String) {
    scope.launch {
        try {
            jualRepository.deleteTransaction(noTrx, reason)
            notify("Transaksi $noTrx dibatalkan", ToastLevel.Success)
            loadTransactions()
        } catch (e: Exception) {
            notify("Gagal menghapus transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.undeleteHistory(index: Int) {
    val item = state.historyList.getOrNull(index) ?: return
    scope.launch {
        try {
            jualRepository.undeleteTransaction(item.noTrx)
            notify("Transaksi ${item.noTrx} dipulihkan", ToastLevel.Success)
            loadTransactions()
        } catch (e: Exception) {
            notify("Gagal memulihkan transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
}
