package snr.keikopos.global

import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.RepositorySwitcher

/** Program-wide objects, set once by startApp; screens read them. */
object AppState {
    lateinit var repositorySwitcher: RepositorySwitcher
    lateinit var sessionManager: SessionManager
    lateinit var receiptService: ReceiptService

    /** The desktop program always has a hardware keyboard. */
    fun isHardwareKeyboardAvailable(): Boolean = true
}
