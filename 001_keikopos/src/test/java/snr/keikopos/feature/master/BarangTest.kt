package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.services.AuthService
import snr.keikopos.shared.repository.LocalBarangRepository

class BarangTest {
    private val db = KeikoDatabase(":memory:")
    private val repository = LocalBarangRepository(db)

    @AfterTest
    fun closeDb() = db.close()

    @Test
    fun leavingKodeGetsNumberOrLoadsBarangThenFocusesNama() = runBlocking {
        repository.saveBarang(BarangModel("00041", "Sabun", "PCS", 5000.0, 4000.0))
        val form = BarangFormState(repository)
        val focusKode = FocusRequester()
        val focusNama = FocusRequester()
        var namaFocused = false
        // A real composition, so that requestFocus moves focus as in the window.
        val scene = ImageComposeScene(300, 100) {
            Column {
                BasicTextField(TextFieldState(), Modifier.focusRequester(focusKode))
                BasicTextField(TextFieldState(), Modifier.focusRequester(focusNama).onFocusChanged { namaFocused = it.isFocused })
            }
        }
        try {
            assertTrue(AppState.isHardwareKeyboardAvailable())
            val action = CheckAndFocusBarangAction(form::getNum, form::checkBarang, focusNama, form.barang)

            focusKode.requestFocus()
            action(this)
            assertEquals("00042", form.barang.value.kode)
            assertTrue(namaFocused)

            form.barang.value = form.barang.value.copy(kode = "00041")
            focusKode.requestFocus()
            assertFalse(namaFocused)
            action(this)
            assertEquals("Sabun", form.barang.value.nama)
            assertEquals("5.000", form.hargaText)
            assertTrue(namaFocused)
        } finally {
            scene.close()
        }
    }

    @Test
    fun barangWithSecondUnitIsSavedThenDeleted() = runBlocking {
        val form = BarangFormState(repository)
        form.barang.value = BarangModel("B1", "Kopi", "PCS")
        form.hargaText = "2.500"
        form.hppText = "2.000"
        form.putUnit(BarangMultiPriceModel("", "DUS", "", 12.0, 28000.0, 24000.0, null))
        SaveBarangActionA(form::saveBarang)(this)

        assertEquals(ToastLevel.Success, form.toastLevel)
        val saved = repository.getBarangByKode("B1")!!
        assertEquals(2500.0, saved.harga)
        assertEquals(listOf("DUS" to 12.0), saved.multiPrices!!.map { it.satuan to it.qty })
        assertEquals(listOf("B1"), form.rows.map { it.kode })

        DeleteBarangAction(form::deleteBarang)(this)
        assertNull(repository.getBarangByKode("B1"))
        assertEquals(0, db.query("SELECT COUNT(*) FROM barang_multi_price WHERE kode = ?", "B1") { it.getInt(1) }.single())
        assertEquals(ToastLevel.Success, form.toastLevel)
        assertTrue(form.rows.isEmpty())
    }

    // Compose 1.13 no longer wraps an AWT event in KeyEvent(awtEvent); its public builder of a key
    // event (key + type) is marked internal-API.
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun onlyF5KeyDownOpensCari() {
        listOf<(MutableState<Boolean>) -> (KeyEvent) -> Boolean>(::ShowCariOnF5HandlerA, ::ShowCariOnF5HandlerB).forEach { handlerOf ->
            val showCari = mutableStateOf(false)
            val handler = handlerOf(showCari)
            assertFalse(handler(KeyEvent(Key.F5, KeyEventType.KeyUp)))
            assertFalse(handler(KeyEvent(Key.F6, KeyEventType.KeyDown)))
            assertFalse(showCari.value)
            assertTrue(handler(KeyEvent(Key.F5, KeyEventType.KeyDown)))
            assertTrue(showCari.value)
        }
    }

    @Test
    fun subscriptionTypeIsSetWhenTheServiceRefuses() = runBlocking {
        val file = File.createTempFile("keikopos", ".properties").apply { deleteOnExit() }
        file.writeText("muEmail=toko@example.com\nmuType=FREE\n")
        val session = SessionManager(file)
        var closed = false
        subscriptionTypeUpdate(session, { closed = true }, AuthService(), mutableStateOf("PREMIUM"))
        assertEquals("PREMIUM", session.muType)
        assertEquals("PREMIUM", SessionManager(file).muType)
        assertTrue(closed)
    }
}
