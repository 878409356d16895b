/*
 * Fills the sale state from loaded startup data: EDC options, next transaction number, locations
 * and PPOB providers, with default customer 000/UMUM and an empty cart.
 */
package snr.keikopos.feature.transaksi.penjualan

internal fun PenjualanViewModel.applyInitialData(
    edcList: List<String>,
    ppobItems: List<Pair<String, String>>,
    nextNo: String,
    selectedLokasi: String?,
    lokasiList: List<String>
) {
    // An empty EDC or PPOB list leaves its selection as an empty string, and each PPOB pair is
    // read as code first, display name second.
    state = state.copy(
        edcOptions = edcList,
        selectedEdc = edcList.firstOrNull() ?: "",
        noTrx = nextNo,
        customerKode = "000",
        customerNama = "UMUM",

        lokasiInput = selectedLokasi,
        lokasi = lokasiList,

        selectedPpobProvider = ppobItems.firstOrNull()?.second ?: "",
        selectedPpobProviderCode = ppobItems.firstOrNull()?.first ?: "",
        ppobTypes = ppobItems,

        cartItems = emptyList(),
        focusTarget = PenjualanState.FocusTarget.Kode
    )
}
