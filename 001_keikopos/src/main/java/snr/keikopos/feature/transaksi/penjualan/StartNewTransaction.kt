/*
 * Clears the sale form for the next transaction numbered nextNo: empty cart and item input,
 * customer 000/UMUM, zeroed payments, and toggles and panels reloaded from sessionManager.
 */
package snr.keikopos.feature.transaksi.penjualan

internal fun PenjualanViewModel.startNewTransaction(nextNo: String) {
    // Amounts are written as the string "0", not as numbers; fields left out here, such as
    // lokasiInput, the location list and EDC choices, keep their current values.
    state = state.copy(
        addItem = CartItemInput(lokasi = state.lokasiDefault),
        ket = "",
        kodeErr = false,
        cartItems = emptyList(),
        customerKode = "000",
        customerNama = "UMUM",
        customerDiscount = 0.0,
        customerModel = null,
        noTrx = nextNo,
        customerList = emptyList(),
        customerSearchQuery = "",
        showCustomerModal = false,

        // Reset payment/discount
        cashInput = "0",
        cardInput = "0",
        kredit = "0",
        voucher = "0",
        isComplimentary = false,
        usePoints = false,

        // UI State Reset
        ppobNominal = "0",
        activeMopulProduct = null,
        autoQty = sessionManager.autoQty,
        autoDisc = sessionManager.autoDisc,
        manualPrice = sessionManager.manualPrice,
        focusTarget = PenjualanState.FocusTarget.Kode,
        isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded,
        isPpobExpanded = sessionManager.isPpobExpanded
    )
}
