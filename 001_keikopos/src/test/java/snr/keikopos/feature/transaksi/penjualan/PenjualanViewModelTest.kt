/*
 * Tests the sales screen's view model end to end on a temporary SQLite file. The settings file
 * sets printerPort to port.txt in the same folder, so printed receipts can be read back as text.
 * The fixture seeds two items, one member customer, a supervisor level with Editing and Void, and
 * two users, and init waits until loading ends and a transaction number exists. The helpers add,
 * pay and newSale repeat a user's steps and wait for the background work; heads returns the
 * jual_head columns the assertions index into.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher

class PenjualanViewModelTest {
    private val dir = Files.createTempDirectory("penjualan").toFile()
    private val db = DatabaseHelper.open(File(dir, "pos.db").path).apply {
        update("INSERT INTO barang (kode, nama, satuan, harga, hpp) VALUES ('B1', 'Beras', 'kg', 12000, 10000), ('B2', 'Gula', 'kg', 15000, 13000)")
        update("INSERT INTO customer (kode, nama, point) VALUES ('C1', 'Budi', 5)")
        update("INSERT INTO hak_akses (level, akses) VALUES ('SPV', 'Editing,Void')")
        update("INSERT INTO users (id, userId, userName, password, level) VALUES ('1', 'kasir', 'Kasir', 'k', 'KASIR'), ('2', 'spv', 'Spv', '1234', 'SPV')")
    }
    private val session = SessionManager(
        File(dir, "keikopos.properties").apply { writeText("userId=kasir\nstoreName=Toko Uji\npointKonversi=10000\nprinterPort=port.txt") }
    )
    private val vm = PenjualanViewModel(RepositorySwitcher(db), session, ReceiptService(session))

    private fun await(ok: () -> Boolean) {
        // Polls up to 500 times at 20 ms, about 10 seconds, then fails the test.
        repeat(500) { if (ok()) return else Thread.sleep(20) }
        error("timed out")
    }

    private fun heads() = db.query("SELECT noTrx, total, kembali, point, isPending, isDeleted, voidReason FROM jual_head") {
        listOf(it.getString(1), it.getDouble(2), it.getDouble(3), it.getDouble(4), it.getInt(5), it.getInt(6), it.getString(7))
    }

    private fun add(kode: String, qty: String) {
        vm.onKodeChange(kode)
        vm.onQtyChange(qty)
        vm.addItemByKode()
        // Once the kode field is empty again, the item has been added and the input reset.
        await { vm.state.addItem.kode.isEmpty() }
    }

    private fun pay(cash: String) {
        vm.onCashChange(cash)
        vm.savePendingTransaction(isPending = false)
    }

    private fun newSale() {
        val old = vm.state.noTrx
        ResetTransaction(vm)()
        // A new sale is ready once the number has changed, the cart is empty and the success
        // dialog is closed.
        await { vm.state.noTrx != old && vm.state.cartItems.isEmpty() && !vm.state.showSuccessDialog }
    }

    init { await { !vm.state.isLoading && vm.state.noTrx.isNotEmpty() } }

    @AfterTest
    fun tearDown() {
        // The view model is cleared before the database it uses is closed.
        vm.clear()
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun `cash sale to a member is stored, printed and earns points`() {
        add("B1", "2")
        add("B2", "1")
        // Adding B1 again merges into its first line, giving qty 3, as the stored details show.
        add("B1", "1")
        vm.pickCustomer(CustomerModel(kode = "C1", nama = "Budi", point = 5.0))
        val noTrx = vm.state.noTrx
        pay("60.000")
        await { vm.state.showSuccessDialog }
        // Total 3 × 12000 + 15000 = 51000 and change 60000 − 51000 = 9000. Point 5.0 is 51000 /
        // 10000 (pointKonversi) with the fraction dropped.
        assertEquals(listOf<Any?>(noTrx, 51000.0, 9000.0, 5.0, 0, 0, null), heads().single())
        val details = db.query("SELECT kodeBarang, qty, subTotal, hpp FROM jual_detail WHERE idHd = ? ORDER BY noUrut", noTrx) {
            "${it.getString(1)} ${it.getDouble(2)} ${it.getDouble(3)} ${it.getDouble(4)}"
        }
        assertEquals(listOf("B1 3.0 36000.0 30000.0", "B2 1.0 15000.0 13000.0"), details)
        // Recalculating twice does not compound: hpp ends at the line's total cost for qty 3,
        // 30000.
        assertEquals(30000.0, JualDetailModel(hpp = 10000.0).recalculate(2.0).recalculate(3.0).hpp, "hpp stays the line's total")
        // The member's 5 stored points plus the 5 earned give 10.
        assertEquals(10.0, db.query("SELECT point FROM customer WHERE kode = 'C1'") { it.getDouble(1) }.single())
        // The receipt in port.txt carries the store name, the total and the change, each grouped
        // with dots.
        assertTrue(File(dir, "port.txt").readText().let { "Toko Uji" in it && "51.000" in it && "9.000" in it })
        newSale()
        // After the reset, the customer returns to 000 and the cash input clears.
        assertEquals("000" to "", vm.state.customerKode to vm.state.cashInput)
    }

    @Test
    fun `empty cart and underpaid sale are refused`() {
        // An empty cart is refused with a message before anything is saved.
        vm.savePendingTransaction(isPending = false)
        assertEquals("Keranjang masih kosong", vm.state.error)
        add("B2", "1")
        // 1000 cash for a 15000 sale sets validationError, and after the pause no head exists.
        pay("1000")
        assertTrue(vm.state.validationError)
        Thread.sleep(200)
        assertTrue(heads().isEmpty())
    }

    @Test
    fun `pending sale is loaded back and finished`() {
        add("B2", "2")
        val noTrx = vm.state.noTrx
        // Called with its default argument, savePendingTransaction asks for confirmation before
        // parking the sale.
        vm.savePendingTransaction()
        assertTrue(vm.state.showPendingSaveDialog)
        vm.confirmPendingSave()
        await { vm.state.showSuccessDialog }
        // Column index 4 is isPending, and 1 marks the sale as parked.
        assertEquals(1, heads().single()[4])
        newSale()
        vm.onTabChange(PenjualanTab.PENDING)
        await { vm.state.pendingList.size == 1 }
        vm.loadPendingFromServer(vm.state.pendingList.single())
        await { vm.state.cartItems.size == 1 }
        // Loading the parked sale restores its number, so finishing it updates the same head.
        assertEquals(noTrx, vm.state.noTrx)
        pay("30.000")
        // single() shows that no second row was made; the parked head now has isPending 0.
        await { heads().single()[4] == 0 }
    }

    @Test
    fun `an edited sale is reprinted with its own change and its stored lines`() {
        add("B1", "3")
        pay("40.000")
        await { vm.state.showSuccessDialog }
        newSale()
        vm.onTabChange(PenjualanTab.HISTORY)
        await { vm.state.historyList.size == 1 }
        // Expanding the history row loads its lines, then EditHistory(0) puts them into the cart.
        OnHistoryExpand(vm)(vm.state.historyList.single().id)
        EditHistory(vm)(0)
        await { vm.state.cartItems.size == 1 }
        // Going from 3 to 2 gives 2 × 12000 = 24000; paying 30000 leaves 6000 change.
        vm.changeCartQty(0, 2.0)
        pay("30.000")
        await { vm.state.showSuccessDialog }
        vm.onTabChange(PenjualanTab.HISTORY)
        await { vm.state.historyList.singleOrNull()?.total == 24000.0 }
        val port = File(dir, "port.txt").apply { delete() }
        // The reprint must show the edited sale's stored line and its own change of 6000.
        ReprintHistory(vm)(0)
        // Printing runs in the background, so the test waits for the closing line before reading
        // the file.
        await { port.exists() && "Terima kasih" in port.readText() }
        val receipt = port.readLines()
        assertTrue(receipt.any { it.startsWith("  2 kg x 12.000") && it.endsWith(" 24.000") }, receipt.joinToString("\n"))
        assertTrue(receipt.any { it.startsWith("Kembali") && it.endsWith(" 6.000") })
    }

    @Test
    fun `delete needs a reason and a supervisor PIN, then undelete`() {
        add("B1", "1")
        pay("12.000")
        await { vm.state.showSuccessDialog }
        vm.onTabChange(PenjualanTab.HISTORY)
        await { vm.state.historyList.size == 1 }
        DeleteHistory(vm)(0)
        OnVoidReasonChange(vm)("salah input")
        vm.confirmVoidReason()
        assertTrue(vm.state.showSupervisorPinDialog)
        // "k" is the cashier's password. KASIR has no hak_akses row, so the PIN is refused.
        OnSupervisorPinChange(vm)("k")
        vm.confirmSupervisorPin()
        await { vm.state.supervisorPinError != null }
        // Column index 5 is isDeleted, which stays 0 after the refusal.
        assertEquals(0, heads().single()[5])
        OnSupervisorPinChange(vm)("1234")
        vm.confirmSupervisorPin()
        // The supervisor PIN soft-deletes the sale: the flag is set, the row stays, and
        // visibleHistory hides it.
        await { heads().single()[5] == 1 && vm.state.historyList.single().isDeleted }
        assertEquals("salah input", heads().single()[6])
        assertTrue(vm.state.visibleHistory.isEmpty())
        UndeleteHistory(vm)(0)
        await { heads().single()[5] == 0 }
    }
}
