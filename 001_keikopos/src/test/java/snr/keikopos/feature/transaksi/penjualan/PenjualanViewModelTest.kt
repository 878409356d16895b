package snr.keikopos.feature.transaksi.penjualan

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.CustomerModel
import snr.keikopos.shared.repository.RepositorySwitcher

class PenjualanViewModelTest {
    private lateinit var dir: File
    private lateinit var db: KeikoDatabase
    private lateinit var vm: PenjualanViewModel

    private fun await(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun heads() = db.query("SELECT noTrx, total, kembali, point, isPending, isDeleted, voidReason FROM jual_head") {
        listOf(it.getString(1), it.getDouble(2), it.getDouble(3), it.getDouble(4), it.getInt(5), it.getInt(6), it.getString(7))
    }

    private fun add(kode: String, qty: String) {
        val lines = vm.state.cartItems.sumOf { it.qty ?: 0.0 }
        vm.onKodeChange(kode)
        vm.onQtyChange(qty)
        vm.addItemByKode()
        await("$kode in cart") { vm.state.cartItems.sumOf { it.qty ?: 0.0 } > lines }
    }

    /** Closes the success dialog through ResetTransaction and waits for a clean sale. */
    private fun newSale() {
        val old = vm.state.noTrx
        ResetTransaction(vm)()
        await("new sale") { vm.state.noTrx != old && vm.state.cartItems.isEmpty() && !vm.state.showSuccessDialog }
    }

    @BeforeTest
    fun setUp() {
        dir = Files.createTempDirectory("penjualan").toFile()
        db = DatabaseHelper.open(File(dir, "pos.db").path)
        db.update("INSERT INTO barang (kode, nama, satuan, harga, hpp) VALUES (?, ?, ?, ?, ?)", "B1", "Beras", "kg", 12000.0, 10000.0)
        db.update("INSERT INTO barang (kode, nama, satuan, harga, hpp) VALUES (?, ?, ?, ?, ?)", "B2", "Gula", "kg", 15000.0, 13000.0)
        db.update("INSERT INTO customer (kode, nama, point) VALUES (?, ?, ?)", "C1", "Budi", 5.0)
        db.update("INSERT INTO hak_akses (level, akses) VALUES (?, ?), (?, ?)", "KASIR", "", "SPV", "Editing,Void")
        db.update("INSERT INTO users (id, userId, userName, password, level) VALUES (?, ?, ?, ?, ?)", "1", "kasir", "Kasir", "k", "KASIR")
        db.update("INSERT INTO users (id, userId, userName, password, level) VALUES (?, ?, ?, ?, ?)", "2", "spv", "Spv", "1234", "SPV")
        File(dir, "keikopos.properties").writeText("userId=kasir\nstoreName=Toko Uji\npointKonversi=10000\nprinterPort=port.txt\n")
        val session = SessionManager(File(dir, "keikopos.properties"))
        vm = PenjualanViewModel(RepositorySwitcher(db), session, ReceiptService(session))
        await("initial data") { !vm.state.isLoading && vm.state.noTrx.isNotEmpty() }
    }

    @AfterTest
    fun tearDown() {
        vm.clear()
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun `cash sale of two items to a member stores rows, prints and earns points`() {
        assertEquals(listOf("TK"), vm.state.lokasi)
        add("B1", "2")
        add("B2", "1")
        add("B1", "1")
        assertEquals(listOf(3.0, 1.0), vm.state.cartItems.map { it.qty })
        assertEquals(51000.0, vm.state.subtotal)
        vm.pickCustomer(CustomerModel(kode = "C1", nama = "Budi", point = 5.0))
        vm.onCashChange("60.000")
        assertEquals(9000.0, vm.state.kembali)
        val noTrx = vm.state.noTrx
        vm.savePendingTransaction(isPending = false)
        await("saved") { vm.state.showSuccessDialog }

        assertEquals(listOf<Any?>(noTrx, 51000.0, 9000.0, 5.0, 0, 0, null), heads().single())
        val details = db.query("SELECT kodeBarang, qty, subTotal FROM jual_detail WHERE idHd = ? ORDER BY noUrut", noTrx) {
            Triple(it.getString(1), it.getDouble(2), it.getDouble(3))
        }
        assertEquals(listOf(Triple("B1", 3.0, 36000.0), Triple("B2", 1.0, 15000.0)), details)
        assertEquals(10.0, db.query("SELECT point FROM customer WHERE kode = 'C1'") { it.getDouble(1) }.single())
        val receipt = File(dir, "port.txt").readText()
        assertTrue("Toko Uji" in receipt && "51.000" in receipt && "9.000" in receipt, receipt)

        newSale()
        assertEquals("000", vm.state.customerKode)
        assertEquals("", vm.state.cashInput)
    }

    @Test
    fun `empty cart and underpaid sale are refused`() {
        vm.savePendingTransaction(isPending = false)
        assertEquals("Keranjang masih kosong", vm.state.error)
        add("B2", "1")
        vm.onCashChange("1000")
        vm.savePendingTransaction(isPending = false)
        assertTrue(vm.state.validationError)
        Thread.sleep(200)
        assertTrue(heads().isEmpty())
    }

    @Test
    fun `pending sale is saved, loaded back and finished`() {
        add("B2", "2")
        val noTrx = vm.state.noTrx
        vm.savePendingTransaction()
        assertTrue(vm.state.showPendingSaveDialog)
        vm.confirmPendingSave()
        await("pending saved") { vm.state.showSuccessDialog }
        assertEquals(1, heads().single()[4])
        newSale()

        vm.onTabChange(PenjualanTab.PENDING)
        await("pending listed") { vm.state.pendingList.size == 1 }
        vm.loadPendingFromServer(vm.state.pendingList.single())
        await("pending loaded") { vm.state.cartItems.size == 1 }
        assertEquals(noTrx, vm.state.noTrx)
        vm.onCashChange("30.000")
        vm.savePendingTransaction(isPending = false)
        await("finished") { heads().single()[4] == 0 }
    }

    @Test
    fun `delete needs a void reason and a supervisor PIN, then undelete`() {
        add("B1", "1")
        vm.onCashChange("12.000")
        vm.savePendingTransaction(isPending = false)
        await("saved") { vm.state.showSuccessDialog }
        newSale()
        vm.onTabChange(PenjualanTab.HISTORY)
        await("history") { vm.state.historyList.size == 1 }

        DeleteHistory(vm)(0)
        OnVoidReasonChange(vm)("salah input")
        vm.confirmVoidReason()
        assertTrue(vm.state.showSupervisorPinDialog)
        OnSupervisorPinChange(vm)("k")
        vm.confirmSupervisorPin()
        await("wrong PIN refused") { vm.state.supervisorPinError != null }
        assertEquals(0, heads().single()[5])
        OnSupervisorPinChange(vm)("1234")
        vm.confirmSupervisorPin()
        await("deleted") { heads().single()[5] == 1 }
        assertEquals("salah input", heads().single()[6])
        await("history reloaded") { vm.state.historyList.single().isDeleted }
        assertTrue(vm.state.visibleHistory.isEmpty())

        UndeleteHistory(vm)(0)
        await("undeleted") { heads().single()[5] == 0 }
    }
}
