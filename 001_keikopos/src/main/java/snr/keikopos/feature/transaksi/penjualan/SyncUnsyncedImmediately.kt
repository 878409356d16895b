/*
 * Tries to upload unsynced sales at once, and any exception is printed and swallowed.
 */
package snr.keikopos.feature.transaksi.penjualan

internal suspend fun PenjualanViewModel.syncUnsyncedImmediately() {
    try {
        jualRepository.uploadUnsynced()
    } catch (e: Exception) {
        println("Immediate sync failed: ${e.message}")
    }
}
