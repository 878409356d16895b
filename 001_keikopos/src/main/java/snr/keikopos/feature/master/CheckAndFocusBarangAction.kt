package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

internal class CheckAndFocusBarangAction(
    private val getNum: suspend () -> Unit,
    private val checkBarang: suspend () -> Unit,
    private val focusNama: FocusRequester,
    private val barang: MutableState<BarangModel>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Memanggil getNum() atau checkBarang() tergantung kode barang sudah ada atau belum
     *
     * Pindahkan fokus ke txt nama jika AppState.isHardwareKeyboardAvailable()
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty kode calls getNum(); any non-empty kode, even whitespace, goes to
        // checkBarang().
        if (barang.value.kode.isEmpty()) {
            getNum()
        } else {
            checkBarang()
        }
        // Focus moves only after getNum or checkBarang has completed, and only with a hardware
        // keyboard.
        if (AppState.isHardwareKeyboardAvailable()) {
            focusNama.requestFocus()
        }
    }
}
