/*
 * Tests the purchase screen's view model on a temporary SQLite file: unit conversion, a queued
 * price update, cart merging, refused saves, history sums, and supervisor authorisation. viewModel
 * seeds item A with a BOX unit, two access levels, two users, a supplier and a location, then
 * builds the model. buy repeats the steps a user takes to add one line, and heads reads each
 * stored purchase head with its deleted flag. waitFor polls because the view model loads and saves
 * in the background.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.RepositorySwitcher

class PembelianViewModelTest {
    private val dir = Files.createTempDirectory("pb").toFile()
    /**
     * DatabaseHelper.open also sets the program-wide database, so code that reads
     * DatabaseHelper.database uses this file too.
     */
    private val db = DatabaseHelper.open(File(dir, "test.db").path)

    /**
     * The connection is closed first; then the folder is removed with its database and settings
     * file.
     */
    @AfterTest fun tearDown() = db.close().also { dir.deleteRecursively() }

    /** A: 1000 per PCS, BOX of 12; kasir lacks Editing, spv has it. */
    private fun viewModel(settings: String = "muEmail=a@b.c\nuserId=kasir"): PembelianViewModel {
        // These inserts have no column list, so each value follows the table's column order in the
        // schema.
        db.update("INSERT INTO barang VALUES ('A', 'A', 'PCS', 1500, 1000, '')")
        db.update("INSERT INTO barang_multi_price VALUES ('B', 'A', 'BOX', 12, 17000, 12000, '')")
        // Level K has only Jual, while level S also has Editing, so spv is the only user who can
        // authorise the delete in the auth test.
        db.update("INSERT INTO hak_akses VALUES ('K', 'Jual'), ('S', 'Jual,Editing')")
        db.update("INSERT INTO users (id, userId, password, level) VALUES ('1', 'kasir', 'k', 'K'), ('2', 'spv', '123', 'S')")
        db.update("INSERT INTO supplier (kode, nama) VALUES ('S1', 'PT Sumber')")
        db.update("INSERT INTO lokasi VALUES ('GD', 'Gudang')")
        val session = SessionManager(File(dir, "s").apply { writeText(settings) })
        // Made 400 times: the start's loads run at once, and none may lose another's result.
        return List(400) { PembelianViewModel(RepositorySwitcher(db), session) }.onEach {
            // A model is ready once it has a number, its suppliers are loaded and location GD is
            // selected.
            waitFor { it.state.beliHead.noTrx != null && it.state.listSupplier.isNotEmpty() && it.state.selectedLokasi == "GD" }
        }.last()
    }

    private fun waitFor(check: () -> Boolean) {
        var n = 0
        // check throws IllegalStateException after 500 failed polls, which is about 5 seconds at
        // 10 ms each.
        while (!check()) check(n++ < 500).also { Thread.sleep(10) }
    }

    private fun PembelianViewModel.buy(hpp: Double, tunai: Double, satuan: String = "BOX") {
        checkBarang("A")
        waitFor { state.selectedBarang != null }
        onSatuanChange(satuan)
        onQtyChange(2.0)
        onHPPChange(hpp)
        addItem()
        // If adding the line changed the cost, a price-update dialog is open. Accepting it queues
        // harga 1600 for the item and harga 18000, modal 13200 for BOX, which the saved item shows
        // at the end.
        if (state.showPriceUpdateModal) executeUpdateBarang(1600.0, state.listMultiPrice.map { it.copy(harga = 18000.0, modal = 13200.0) })
        waitFor { state.selectedBarang == null }
        onTunaiChange(tunai)
    }

    private fun heads() = db.query("SELECT noTrx, isDeleted FROM beli_head") { it.getString(1) to it.getInt(2) }

    @Test
    fun `2 boxes of 12 are qty 24, a queued price change is saved, every line after a removal is stored`() = with(viewModel()) {
        buy(13200.0, 26400.0)
        // 2 BOX of 12 gives qty 24 PCS. The cost is 13200 per box / 12 = 1100 per PCS, and the
        // total is 2 × 13200 = 26400.
        assertEquals(listOf(24.0, 1100.0, 26400.0), state.cartItems.single().run { listOf(qty, hpp, state.grandTotal) })
        buy(1000.0, 0.0, "PCS")
        buy(12000.0, 0.0)
        assertEquals(listOf(48.0, 1000.0, 48000.0), state.cartItems[0].run { listOf(qty, hpp, subTotal) }, "merged at the new price")
        removeCartItem(0)
        buy(12000.0, 26000.0)
        saveTransaction()
        waitFor { state.isHistoryView && !state.isSaving }
        val noTrx = state.beliHead.noTrx!!
        val (d, barang) = runBlocking { beliRepository.getBeliDetails(noTrx).sortedBy { it.id } to barangRepository.getBarangByKode("A")!! }
        // After the merged line is removed, the remaining PCS line and the new BOX line are stored
        // as -1 and -2, so the numbering closes up.
        assertEquals(listOf("$noTrx-1" to 2.0, "$noTrx-2" to 24.0), d.map { it.id to it.qty })
        assertEquals(listOf(1100.0, 1600.0, 18000.0, 13200.0), barang.multiPrices!!.single().run { listOf(barang.hpp, barang.harga, harga, modal) })
    }

    private fun PembelianViewModel.assertRefused(tunai: Double, message: String) {
        buy(12000.0, tunai)
        saveTransaction()
        // The refusal is immediate: the toast is set and isSaving is false right after the call.
        assertEquals(message to false, state.toastMessage to state.isSaving)
        // The pause gives any stray background save time to land before checking that no head was
        // written.
        Thread.sleep(200)
        assertEquals(emptyList(), heads())
    }

    @Test
    fun `supplier 000 may not underpay`() = with(viewModel()) {
        // The supplier is never picked, so the default 000 applies. Paying 1000 of 24000 is
        // refused, and tunai then reads the full 24000.
        assertRefused(1000.0, "Tidak diizinkan Kurang Bayar")
        assertEquals(24000.0, state.beliHead.tunai)
    }

    @Test
    fun `a missing e-mail refuses the save`() =
        viewModel("userId=kasir").assertRefused(24000.0, "Email belum tersedia. Silakan login ulang.")

    private fun PembelianViewModel.purchase(noTrx: String, total: Double, tunai: Double) = runBlocking {
        // sisa is total minus both discounts minus the cash paid. For PB1: 10000 − 1000 − 500 −
        // 5000 = 3500.
        val head = BeliHeadModel(noTrx, noTrx, "${LocalDate.now()}", total = total, discount = 1000.0, discAkhir = 500.0,
            tunai = tunai, sisa = total - 1500.0 - tunai)
        beliRepository.saveTransaction(head, emptyList(), null, null)
    }

    @Test
    fun `history sums leave out deleted purchases`() = with(viewModel()) {
        purchase("PB1", 10000.0, 5000.0)
        purchase("PB2", 20000.0, 10000.0)
        runBlocking { beliRepository.deleteTransaction("PB2") }
        toggleView()
        waitFor { state.historyData?.items?.size == 2 && !state.isLoading }
        // Both heads are listed, but the sums count only PB1: total 10000 − 1500 = 8500, paid
        // 5000, owing 3500.
        assertEquals(listOf(8500.0, 5000.0, 3500.0), with(state) { listOf(historySumTotal, historySumBayar, historySumSisa) })
    }

    @Test
    fun `auth refuses a wrong password and runs the action on the right one`() = with(viewModel()) {
        purchase("PB1", 10000.0, 8500.0)
        // kasir lacks Editing, so deleting opens an auth dialog that lists only users who have it.
        deleteHistory(BeliHeadModel("PB1", "PB1"))
        waitFor { state.authState.isAuthOpen }
        onAuthUserSelected(state.authState.authUsers.single().also { assertEquals("spv", it.userId) })
        onAuthPasswordChange("salah")
        confirmAuth()
        // A wrong password sets the error and leaves PB1 not deleted.
        assertEquals("Password salah" to listOf("PB1" to 0), state.authState.authError to heads())
        onAuthPasswordChange("123")
        confirmAuth()
        // The right password closes the dialog and runs the delete, which sets isDeleted to 1 and
        // keeps the row.
        waitFor { !state.authState.isAuthOpen && heads() == listOf("PB1" to 1) }
    }
}
