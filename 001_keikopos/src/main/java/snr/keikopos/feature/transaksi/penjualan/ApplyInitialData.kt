package snr.keikopos.feature.transaksi.penjualan

internal fun PenjualanViewModel.applyInitialData(
    edcList: List<String>,
    ppobItems: List<Pair<String, String>>,
    nextNo: String,
    selectedLokasi: String?,
    lokasiList: List<String>
) {
    // Empty lists give "" for the EDC and PPOB selections, never null. The customer starts as 000
    // / UMUM, the same as in startNewTransaction.
    state = state.copy(
        edcList = edcList,
        selectedEdc = edcList.firstOrNull() ?: "",
        nextNo = nextNo,
        idcust = "000",
        namacust = "UMUM",

        selectedLokasi = selectedLokasi,
        lokasiList = lokasiList,

        selectedPpobProvider = ppobItems.firstOrNull()?.second ?: "",
        selectedPpobProviderCode = ppobItems.firstOrNull()?.first ?: "",
        ppobCategories = ppobItems,

        cart = emptyList(),
        focusTarget = PenjualanState.FocusTarget.Kode
    )
}
