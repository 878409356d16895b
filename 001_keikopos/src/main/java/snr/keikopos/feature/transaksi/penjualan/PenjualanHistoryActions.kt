package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel

/** The hak akses right that lets a user void (delete) a sale without a supervisor PIN. */
private const val VOID_RIGHT = "Void"

private fun PenjualanViewModel.reload(filters: PenjualanState) {
    state = filters
    loadTransactions()
}

fun PenjualanViewModel.onHistoryDateFilterChange(filter: String) = reload(state.copy(historyDateFilter = filter))
fun PenjualanViewModel.onHistoryStartDateChange(date: String) = reload(state.copy(historyStartDate = date))
fun PenjualanViewModel.onHistoryEndDateChange(date: String) = reload(state.copy(historyEndDate = date))
fun PenjualanViewModel.onHistorySearchChange(query: String) = reload(state.copy(historySearchQuery = query))

// The category only narrows the loaded rows (visibleHistory), so nothing reloads.
fun PenjualanViewModel.onHistorySearchCategoryChange(category: String) { state = state.copy(historySearchCategory = category) }

/** Opens or closes a row. Its details are read and cached before this returns, as reprintHistory needs. */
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

fun PenjualanViewModel.editHistory(index: Int) {
    val item = state.historyList.getOrNull(index) ?: return
    state = state.copy(activeTab = PenjualanTab.TRANSACTION, isEditing = true)
    loadHistoryDetails(item)
}

fun PenjualanViewModel.deleteHistory(index: Int) {
    state = state.copy(voidReason = "", voidNoTrx = state.historyList.getOrNull(index)?.noTrx)
}

fun PenjualanViewModel.onVoidReasonChange(reason: String) { state = state.copy(voidReason = reason) }
fun PenjualanViewModel.closeVoidReason() { state = state.copy(voidReason = "", voidNoTrx = null) }

/** Voids at once when the session user's hak akses has the Void right, else after a supervisor PIN. */
fun PenjualanViewModel.confirmVoidReason() {
    val noTrx = state.voidNoTrx ?: return
    val reason = state.voidReason.trim()
    if (reason.isEmpty()) return notify("Alasan pembatalan wajib diisi", ToastLevel.Warning)
    closeVoidReason()
    val action = {
        tryLaunch("Gagal menghapus transaksi") {
            jualRepository.deleteTransaction(noTrx, reason)
            loadTransactions()
        }
    }
    if (sessionManager.currentHakAkses?.hasPermission(VOID_RIGHT) == true) return action()
    pendingAuthAction = action
    state = state.copy(showSupervisorPinDialog = true, supervisorPin = "", supervisorPinError = null)
}

fun PenjualanViewModel.onSupervisorPinChange(pin: String) { state = state.copy(supervisorPin = pin, supervisorPinError = null) }

fun PenjualanViewModel.closeSupervisorPin() {
    state = state.copy(showSupervisorPinDialog = false, supervisorPin = "", supervisorPinError = null)
    pendingAuthAction = null
}

/** The PIN is the password of a user whose level has the Void right; a wrong one runs nothing. */
fun PenjualanViewModel.confirmSupervisorPin() {
    val pin = state.supervisorPin
    tryLaunch("Gagal memeriksa PIN") {
        val levels = hakAksesRepository.getAllHakAkses().filter { it.hasPermission(VOID_RIGHT) }.map { it.level }
        if (pin.isNotEmpty() && userRepository.getAllUsers().any { (it.level ?: "") in levels && it.password == pin }) {
            val action = pendingAuthAction
            closeSupervisorPin()
            action?.invoke()
        } else {
            state = state.copy(supervisorPinError = "PIN supervisor salah")
        }
    }
}

fun PenjualanViewModel.undeleteHistory(index: Int) {
    val item = state.historyList.getOrNull(index) ?: return
    tryLaunch("Gagal memulihkan transaksi") {
        jualRepository.undeleteTransaction(item.noTrx)
        loadTransactions()
    }
}
