package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel

fun PenjualanViewModel.onTabChange(tab: PenjualanTab) {
    state = state.copy(activeTab = tab)
    // The pending and history tabs both show lists that loadTransactions fills.
    if (tab != PenjualanTab.TRANSACTION) loadTransactions()
}

// ── Item entry and cart ──────────────────────────────────────────────────────
fun PenjualanViewModel.onKodeChange(value: String) {
    state = state.copy(addItem = state.addItem.copy(kode = value), kodemErr = false)
}

fun PenjualanViewModel.onQtyChange(value: String) {
    state = state.copy(addItem = state.addItem.copy(qty = value))
}

fun PenjualanViewModel.onLokasiChange(value: String) {
    state = state.copy(lokasiInput = value)
}

/**
 * Looks the typed kode up and adds qty of it to the cart in the base unit. A kode already in the
 * cart is merged into its line, whose totals recalculate() redoes for the summed qty.
 */
fun PenjualanViewModel.addItemByKode() {
    val kode = state.addItem.kode.trim()
    if (kode.isEmpty()) return
    val qty = parseNumber(state.addItem.qty)
    val lokasi = state.lokasiInput ?: state.lokasiDefault
    scope.launch {
        try {
            val barang = barangRepository.getBarangByKode(kode)
            if (barang == null) {
                state = state.copy(kodemErr = true)
                notify("Barang $kode tidak ditemukan", ToastLevel.Warning)
                return@launch
            }
            val index = state.cartItems.indexOfFirst { it.kodeBarang == barang.kode }
            // recalculate() reads hpp per unit and returns it for the whole line, so each line
            // starts again from the barang's unit hpp.
            val cartItems = if (index >= 0) {
                val line = state.cartItems[index]
                state.cartItems.toMutableList().apply {
                    set(index, line.copy(hpp = barang.hpp).recalculate((line.qty ?: 0.0) + qty))
                }
            } else {
                state.cartItems + JualDetailModel(
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama,
                    konversi = 1.0,
                    satuan = barang.satuan,
                    harga = barang.harga ?: 0.0,
                    hpp = barang.hpp,
                    discount = 0.0,
                    lokasi = lokasi
                ).recalculate(qty)
            }
            state = state.copy(
                cartItems = cartItems,
                addItem = state.addItem.copy(kode = "", qty = "1"),
                kodemErr = false,
                focusTarget = PenjualanState.FocusTarget.Kode
            )
        } catch (e: Exception) {
            notify("Gagal menambah barang: ${e.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.removeCartItem(index: Int) {
    if (index !in state.cartItems.indices) return
    state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index })
}

fun PenjualanViewModel.changeCartQty(index: Int, newQty: Double) {
    val line = state.cartItems.getOrNull(index) ?: return
    if (newQty <= 0.0) return
    // The line's hpp is its total, so it is divided back to the unit hpp recalculate() reads.
    val unitHpp = (line.hpp ?: 0.0) / (line.qty?.takeIf { it != 0.0 } ?: 1.0)
    state = state.copy(
        cartItems = state.cartItems.toMutableList().apply { set(index, line.copy(hpp = unitHpp).recalculate(newQty)) }
    )
}

// ── Customer ─────────────────────────────────────────────────────────────────
fun PenjualanViewModel.openCustomerModal() {
    state = state.copy(showCustomerModal = true)
    onCustomerSearchChange(state.customerSearchQuery)
}

fun PenjualanViewModel.closeCustomerModal() {
    state = state.copy(showCustomerModal = false)
}

fun PenjualanViewModel.onCustomerSearchChange(query: String) {
    state = state.copy(customerSearchQuery = query)
    scope.launch {
        try {
            state = state.copy(customerList = customerRepository.getCustomerList(query))
        } catch (e: Exception) {
            notify("Gagal memuat pelanggan: ${e.message}", ToastLevel.Danger)
        }
    }
}

/** Makes [customer] the sale's customer; points typed for an earlier customer are cleared. */
fun PenjualanViewModel.pickCustomer(customer: CustomerModel) {
    state = state.copy(
        customerKode = customer.kode,
        customerNama = customer.nama,
        customerModel = customer,
        customerPoint = customer.point ?: 0.0,
        pointPayInput = "",
        showCustomerModal = false
    )
}

fun PenjualanViewModel.openAddCustomer() {
    state = state.copy(showAddCustomerDialog = true, showCustomerModal = false)
}

fun PenjualanViewModel.onAddCustomerChange(customer: CustomerModel) {
    state = state.copy(addCustomerInput = customer)
}

fun PenjualanViewModel.closeAddCustomer() {
    state = state.copy(showAddCustomerDialog = false, addCustomerInput = CustomerModel(kode = "", nama = ""))
}

/** Saves the new customer through customerRepository and makes it the sale's customer. */
fun PenjualanViewModel.saveNewCustomer() {
    val input = state.addCustomerInput.let { it.copy(kode = it.kode.trim(), nama = it.nama.trim()) }
    if (input.kode.isEmpty() || input.nama.isEmpty()) {
        notify("Kode dan nama pelanggan wajib diisi", ToastLevel.Warning)
        return
    }
    scope.launch {
        try {
            // 000 is the walk-in customer (UMUM) and is never stored under another name.
            if (input.kode == "000" || customerRepository.getCustomerByKode(input.kode) != null) {
                notify("Kode pelanggan ${input.kode} sudah dipakai", ToastLevel.Warning)
                return@launch
            }
            customerRepository.saveCustomer(input)
            pickCustomer(input)
            closeAddCustomer()
            notify("Pelanggan ${input.nama} disimpan", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Gagal menyimpan pelanggan: ${e.message}", ToastLevel.Danger)
        }
    }
}

// ── Payment ──────────────────────────────────────────────────────────────────
// A changed amount clears the underpaid mark; savePendingTransaction checks again.
fun PenjualanViewModel.onCashChange(value: String) {
    state = state.copy(cashInput = value, validationError = false)
}

fun PenjualanViewModel.onCardChange(value: String) {
    state = state.copy(cardInput = value, validationError = false)
}

fun PenjualanViewModel.onPointPayChange(value: String) {
    state = state.copy(pointPayInput = value, validationError = false)
}

fun PenjualanViewModel.onDiscAkhirChange(value: String) {
    state = state.copy(discAkhirInput = value, validationError = false)
}

/** Turning card payment off drops the card amount, so it is not saved unseen. */
fun PenjualanViewModel.onSplitPaymentChange(enabled: Boolean) {
    state = state.copy(
        isSplitPayment = enabled,
        cardInput = if (enabled) state.cardInput else "",
        validationError = false
    )
}

fun PenjualanViewModel.onEdcChange(value: String) {
    state = state.copy(selectedEdc = value)
}

// ── Pending save and after save ──────────────────────────────────────────────
fun PenjualanViewModel.openPendingSave() {
    state = state.copy(showPendingSaveDialog = true)
}

fun PenjualanViewModel.closePendingSave() {
    state = state.copy(showPendingSaveDialog = false)
}

/** Runs after a finished sale is stored: the unsynced sales are uploaded at once. */
suspend fun PenjualanViewModel.postSaveUpdate() {
    syncUnsyncedImmediately()
}

/** The name a PPOB type of the price list is shown under; unknown types are shown capitalised. */
fun PenjualanViewModel.getMopulDisplayName(tipe: String): String =
    when (tipe.lowercase().trim()) {
        "pulsa" -> "Pulsa"
        "data" -> "Paket Data"
        "pln" -> "Token PLN"
        "game" -> "Voucher Game"
        "emoney", "e-money" -> "E-Money"
        else -> tipe.trim().replaceFirstChar { it.uppercase() }
    }
