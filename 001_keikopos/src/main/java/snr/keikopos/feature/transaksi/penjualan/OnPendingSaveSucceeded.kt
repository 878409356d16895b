/*
 * Ends a pending save by clearing both busy flags, showing a success toast, then resetting the
 * transaction.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.ToastLevel

internal fun PenjualanViewModel.onPendingSaveSucceeded() {
    state = state.copy(
        isProcessing = false,
        pendingSaveAndPrint = false
    )
    notify("Transaksi berhasil disimpan sebagai pending", ToastLevel.Success)
    resetTransaction()
}
