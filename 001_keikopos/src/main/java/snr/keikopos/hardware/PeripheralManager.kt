package snr.keikopos.hardware

import snr.keikopos.data.SessionManager

/** Devices hanging on the receipt printer. */
object PeripheralManager {
    // ESC p 0 25 250: pulse drawer pin 2 (ESC/POS drawer kick).
    private val DRAWER_KICK = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    /** Opens the cash drawer through the printer port when the setting is on and cash was taken. */
    fun openCashDrawerIfConfigured(tunai: Double, sessionManager: SessionManager) {
        if (!sessionManager.cashDrawer || tunai <= 0.0) return
        try {
            appendToPort(sessionManager.printerPort, DRAWER_KICK)
        } catch (e: Exception) {
            System.err.println("Laci kas gagal dibuka (${sessionManager.printerPort}): ${e.message}")
        }
    }
}
