/*
 * Handles the entry-side actions of the sales view model: switching tabs, building the cart from
 * item codes, choosing or creating a customer, and recording payment inputs. Each action replaces
 * state with a copy. Anything that reaches a repository runs inside tryLaunch on the view model's
 * scope, where an exception becomes a Danger toast instead of escaping. Typing into a payment or
 * kode field clears that field's error mark at once.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel

internal fun PenjualanViewModel.tryLaunch(what: String, block: suspend () -> Unit) {
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // The toast reads the what text followed by the exception's message, for example Gagal
            // menambah barang: and then the message.
            notify("$what: ${e.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.onTabChange(tab: PenjualanTab) {
    state = state.copy(activeTab = tab)
    // Pending and history reload every time they are opened; returning to the transaction tab
    // reloads nothing, so the cart stays as it was.
    if (tab != PenjualanTab.TRANSACTION) loadTransactions()
}

fun PenjualanViewModel.onKodeChange(value: String) { state = state.copy(addItem = state.addItem.copy(kode = value), kodeErr = false) }
fun PenjualanViewModel.onQtyChange(value: String) { state = state.copy(addItem = state.addItem.copy(qty = value)) }
fun PenjualanViewModel.onLokasiChange(value: String) { state = state.copy(lokasiInput = value) }

fun PenjualanViewModel.addItemByKode() {
    val kode = state.addItem.kode.trim()
    if (kode.isEmpty()) return
    // Qty and lokasi are read before the lookup starts, so edits made during the lookup do not
    // affect this add.
    val qty = parseNumber(state.addItem.qty)
    val lokasi = state.lokasiInput ?: state.lokasiDefault
    tryLaunch("Gagal menambah barang") {
        val barang = barangRepository.getBarangByKode(kode)
        // An unknown kode marks the field and warns, leaving both the cart and the typed kode
        // unchanged.
        if (barang == null) {
            state = state.copy(kodeErr = true)
            notify("Barang $kode tidak ditemukan", ToastLevel.Warning)
            return@tryLaunch
        }
        // A kode already in the cart is merged: the typed qty is added to the stored qty, so
        // adding 3 to a line holding 2 recalculates it at 5. Otherwise a new line starts with
        // konversi 1, no discount, and harga 0 when the item has none.
        val index = state.cartItems.indexOfFirst { it.kodeBarang == barang.kode }
        val line = state.cartItems.getOrNull(index) ?: JualDetailModel(
            kodeBarang = barang.kode, namaBarang = barang.nama, konversi = 1.0, satuan = barang.satuan,
            harga = barang.harga ?: 0.0, hpp = barang.hpp, discount = 0.0, lokasi = lokasi
        )
        val merged = line.recalculate((if (index >= 0) line.qty ?: 0.0 else 0.0) + qty)
        val cartItems = if (index >= 0) state.cartItems.toMutableList().apply { set(index, merged) } else state.cartItems + merged
        // On success the kode is cleared, qty goes back to 1 and the error mark is removed.
        state = state.copy(cartItems = cartItems, addItem = state.addItem.copy(kode = "", qty = "1"), kodeErr = false)
    }
}

fun PenjualanViewModel.removeCartItem(index: Int) {
    // An index outside the cart matches no line, so the cart stays unchanged.
    state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index })
}

fun PenjualanViewModel.changeCartQty(index: Int, newQty: Double) {
    val line = state.cartItems.getOrNull(index) ?: return
    // Zero or negative quantities are ignored; a line can only be taken out through
    // removeCartItem.
    if (newQty <= 0.0) return
    state = state.copy(cartItems = state.cartItems.toMutableList().apply { set(index, line.recalculate(newQty)) })
}

fun PenjualanViewModel.openCustomerModal() {
    state = state.copy(showCustomerModal = true)
    // Re-runs the last search so the list is refreshed each time the modal opens.
    onCustomerSearchChange(state.customerSearchQuery)
}

fun PenjualanViewModel.closeCustomerModal() { state = state.copy(showCustomerModal = false) }

fun PenjualanViewModel.onCustomerSearchChange(query: String) {
    state = state.copy(customerSearchQuery = query)
    tryLaunch("Gagal memuat pelanggan") { state = state.copy(customerList = customerRepository.getCustomerList(query)) }
}

fun PenjualanViewModel.pickCustomer(customer: CustomerModel) {
    // Clears pointPayInput so a point amount typed for the previous customer does not carry over.
    // A missing balance counts as 0.
    state = state.copy(
        customerKode = customer.kode, customerNama = customer.nama, customerModel = customer,
        customerPoint = customer.point ?: 0.0, pointPayInput = "", showCustomerModal = false
    )
}

fun PenjualanViewModel.openAddCustomer() { state = state.copy(showAddCustomerDialog = true, showCustomerModal = false) }
fun PenjualanViewModel.onAddCustomerChange(customer: CustomerModel) { state = state.copy(addCustomerInput = customer) }

fun PenjualanViewModel.closeAddCustomer() {
    state = state.copy(showAddCustomerDialog = false, addCustomerInput = CustomerModel(kode = "", nama = ""))
}

/** Saves the new customer and makes it the sale's customer; 000 (UMUM) and used kodes are refused. */
fun PenjualanViewModel.saveNewCustomer() {
    val input = state.addCustomerInput.let { it.copy(kode = it.kode.trim(), nama = it.nama.trim()) }
    // A blank kode or nama only warns; the repository is not called.
    if (input.kode.isEmpty() || input.nama.isEmpty()) return notify("Kode dan nama pelanggan wajib diisi", ToastLevel.Warning)
    tryLaunch("Gagal menyimpan pelanggan") {
        if (input.kode == "000" || customerRepository.getCustomerByKode(input.kode) != null) {
            notify("Kode pelanggan ${input.kode} sudah dipakai", ToastLevel.Warning)
        } else {
            // The customer is picked and the dialog closed only after the save returns. If saving
            // throws, the dialog stays open with the input intact.
            customerRepository.saveCustomer(input)
            pickCustomer(input)
            closeAddCustomer()
        }
    }
}

fun PenjualanViewModel.onCashChange(value: String) { state = state.copy(cashInput = value, validationError = false) }
fun PenjualanViewModel.onCardChange(value: String) { state = state.copy(cardInput = value, validationError = false) }
fun PenjualanViewModel.onPointPayChange(value: String) { state = state.copy(pointPayInput = value, validationError = false) }
fun PenjualanViewModel.onDiscAkhirChange(value: String) { state = state.copy(discAkhirInput = value, validationError = false) }
fun PenjualanViewModel.onEdcChange(value: String) { state = state.copy(selectedEdc = value) }
fun PenjualanViewModel.openPendingSave() { state = state.copy(showPendingSaveDialog = true) }
fun PenjualanViewModel.closePendingSave() { state = state.copy(showPendingSaveDialog = false) }

suspend fun PenjualanViewModel.postSaveUpdate() = syncUnsyncedImmediately()

/**
 * Matching ignores case and surrounding spaces, so " PLN " gives Token PLN. Unknown types are
 * trimmed and their first letter is capitalised, so pulsa gives Pulsa.
 */
fun PenjualanViewModel.getMopulDisplayName(tipe: String): String =
    mapOf("data" to "Paket Data", "pln" to "Token PLN", "game" to "Voucher Game", "emoney" to "E-Money")[tipe.lowercase().trim()]
        ?: tipe.trim().replaceFirstChar { it.uppercase() }
