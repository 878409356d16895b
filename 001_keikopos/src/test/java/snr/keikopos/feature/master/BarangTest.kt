/*
 * Tests the Barang master form against an in-memory database: leaving the kode field, saving an
 * item with a second unit and then deleting it, the F5 key handlers, and storing a subscription
 * type. Each test builds an action from BarangFormState method references and invokes it with the
 * test's coroutine scope. It then checks both the repository and the form's state. The repository
 * and form are instance fields, so each test instance starts with its own empty database.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.services.AuthService
import snr.keikopos.shared.repository.LocalBarangRepository

class BarangTest {
    /**
     * ":memory:" gives an SQLite database that lives only as long as its connection, and
     * KeikoDatabase creates the schema on open, so the tables exist from the start.
     */
    private val repository = LocalBarangRepository(KeikoDatabase(":memory:"))
    private val form = BarangFormState(repository)

    @Test
    fun leavingKodeGetsNumberOrLoadsBarangThenFocusesNama() = runBlocking {
        // Both halves of the test rely on this one known row: the numbering half expects the
        // number after 00041, and the loading half reads it back.
        repository.saveBarang(BarangModel("00041", "Sabun", harga = 5000.0))
        val focusNama = FocusRequester()
        var namaFocused = false
        // requestFocus needs a composition.
        val scene = ImageComposeScene(300, 100) {
            Column {
                BasicTextField(TextFieldState())
                BasicTextField(TextFieldState(), Modifier.focusRequester(focusNama).onFocusChanged { namaFocused = it.isFocused })
            }
        }
        // The action gets getNum, checkBarang, the nama focus requester and the barang state. With
        // a blank kode and 00041 stored, it assigns 00042 and moves focus to the second field.
        val action = CheckAndFocusBarangAction(form::getNum, form::checkBarang, focusNama, form.barang)
        action(this)
        assertEquals("00042", form.barang.value.kode)
        assertTrue(namaFocused)

        // Given an existing kode, the same action loads the stored row instead. Harga 5000.0 then
        // shows in hargaText as "5.000", with a dot grouping the thousands.
        form.barang.value = BarangModel("00041")
        action(this)
        assertEquals("Sabun", form.barang.value.nama)
        assertEquals("5.000", form.hargaText)
        scene.close()
    }

    @Test
    fun barangWithSecondUnitIsSavedThenDeleted() = runBlocking {
        form.barang.value = BarangModel("B1", "Kopi", "PCS")
        // The price is typed as text. Saving reads "2.500" as 2500.0, and the DUS unit of 12 is
        // stored in multiPrices.
        form.hargaText = "2.500"
        form.putUnit(BarangMultiPriceModel("", "DUS", "", 12.0, 28000.0, 24000.0, null))
        SaveBarangOnClickAction(form::saveBarang)(this)
        val saved = repository.getBarangByKode("B1")!!
        assertEquals(2500.0, saved.harga)
        assertEquals(listOf("DUS" to 12.0), saved.multiPrices!!.map { it.satuan to it.qty })
        assertEquals(listOf("B1"), form.rows.map { it.kode })

        // Deleting removes the row from the repository and from form.rows.
        DeleteBarangAction(form::deleteBarang)(this)
        assertNull(repository.getBarangByKode("B1"))
        assertTrue(form.rows.isEmpty())
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun onlyF5KeyDownOpensCari() {
        val showCari = mutableStateOf(false)
        listOf(ShowCariOnF5ScreenHandler(showCari), ShowCariOnF5KodeHandler(showCari)).forEach { handler ->
            showCari.value = false
            // || short-circuits, so this fails if an F5 key-up or an F6 key-down returns true, or
            // if either one sets showCari.
            assertFalse(handler(KeyEvent(Key.F5, KeyEventType.KeyUp)) || handler(KeyEvent(Key.F6, KeyEventType.KeyDown)) || showCari.value)
            // Only an F5 key-down both consumes the event and opens the search.
            assertTrue(handler(KeyEvent(Key.F5, KeyEventType.KeyDown)) && showCari.value)
        }
    }

    @Test
    fun subscriptionTypeIsSetWhenTheServiceRefuses() = runBlocking {
        // AuthService.updateSubscription always throws UnsupportedOperationException. This test
        // pins that subscriptionTypeUpdate still stores the new type and calls the close callback.
        val file = File.createTempFile("keikopos", ".properties").apply { deleteOnExit() }
        file.writeText("muEmail=toko@example.com\nmuType=FREE\n")
        var closed = false
        subscriptionTypeUpdate(SessionManager(file), { closed = true }, AuthService(), mutableStateOf("PREMIUM"))
        // A second SessionManager on the same file reads back the new type, so it was written to
        // disk and not only held in memory.
        assertEquals("PREMIUM", SessionManager(file).muType)
        assertTrue(closed)
    }
}
