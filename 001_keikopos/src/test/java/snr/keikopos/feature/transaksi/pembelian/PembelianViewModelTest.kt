package snr.keikopos.feature.transaksi.pembelian

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils

class PembelianViewModelTest {
    private val dir: File = Files.createTempDirectory("pembelian").toFile()
    private val db: KeikoDatabase = DatabaseHelper.open(File(dir, "test.db").path)

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    /** Barang A: PCS at hpp 1000, and BOX of 12; session user kasir (no Editing), spv has it. */
    private fun viewModel(settings: String = "muEmail=toko@example.com\nuserId=kasir\n"): PembelianViewModel {
        db.update("INSERT INTO barang (kode, nama, satuan, harga, hpp) VALUES ('A', 'Air', 'PCS', 1500, 1000)")
        db.update("INSERT INTO barang_multi_price VALUES ('A-BOX', 'A', 'BOX', 12, 17000, 12000, '')")
        db.update("INSERT INTO hak_akses VALUES ('KASIR', 'Jual'), ('SPV', 'Jual,Editing')")
        db.update("INSERT INTO users (id, userId, userName, password, level) VALUES ('1', 'kasir', 'Kasir', 'k', 'KASIR'), ('2', 'spv', 'Super', '123', 'SPV')")
        val file = File(dir, "keikopos.properties").apply { writeText(settings) }
        val vm = PembelianViewModel(RepositorySwitcher(db), SessionManager(file))
        waitFor { vm.state.beliHead.noTrx != null }
        return vm
    }

    private fun waitFor(what: String = "state", check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun PembelianViewModel.addTwoBoxes(hppPerBox: Double) {
        checkBarang("A")
        waitFor { state.selectedBarang != null }
        onSatuanChange("BOX")
        onQtyChange(2.0)
        onHPPChange(hppPerBox)
        addItem()
    }

    private fun heads() = db.query("SELECT noTrx, isDeleted FROM beli_head") { it.getString(1) to it.getInt(2) }

    @Test
    fun `two boxes of 12 become qty 24 and the queued price change is applied on save`() {
        val vm = viewModel()
        vm.addTwoBoxes(13200.0)
        waitFor { vm.state.showPriceUpdateModal }
        vm.executeUpdateBarang(1600.0, vm.state.listMultiPrice.map { it.copy(harga = 18000.0, modal = 13200.0) })
        waitFor { vm.state.cartItems.isNotEmpty() }
        val line = vm.state.cartItems.single()
        assertEquals(24.0, line.qty)
        assertEquals(1100.0, line.hpp)
        assertEquals(26400.0, vm.state.grandTotal)

        vm.onTunaiChange(26400.0)
        vm.saveTransaction()
        waitFor { vm.state.isHistoryView && !vm.state.isSaving }
        val noTrx = vm.state.beliHead.noTrx
        assertEquals(listOf(noTrx to 0), heads())
        val saved = runBlocking { vm.beliRepository.getBeliDetails(noTrx!!) }.single()
        assertEquals("$noTrx-1", saved.id)
        assertEquals(24.0, saved.qty)
        val barang = runBlocking { vm.barangRepository.getBarangByKode("A") }!!
        assertEquals(1100.0, barang.hpp)
        assertEquals(1600.0, barang.harga)
        assertEquals(18000.0, barang.multiPrices!!.single().harga)
        assertEquals(13200.0, barang.multiPrices!!.single().modal)
    }

    @Test
    fun `supplier 000 may not underpay`() {
        val vm = viewModel()
        vm.addTwoBoxes(12000.0)
        waitFor { vm.state.cartItems.isNotEmpty() }
        vm.onTunaiChange(1000.0)
        vm.saveTransaction()
        assertEquals("Tidak diizinkan Kurang Bayar", vm.state.toastMessage)
        assertEquals(24000.0, vm.state.beliHead.tunai)
        Thread.sleep(200)
        assertTrue(heads().isEmpty())
    }

    @Test
    fun `a missing account e-mail refuses the save`() {
        val vm = viewModel(settings = "userId=kasir\n")
        vm.addTwoBoxes(12000.0)
        waitFor { vm.state.cartItems.isNotEmpty() }
        vm.onTunaiChange(24000.0)
        vm.saveTransaction()
        assertEquals("Email belum tersedia. Silakan login ulang.", vm.state.toastMessage)
        assertEquals(false, vm.state.isSaving)
        Thread.sleep(200)
        assertTrue(heads().isEmpty())
    }

    private fun purchase(vm: PembelianViewModel, noTrx: String, total: Double, tunai: Double) = runBlocking {
        val head = BeliHeadModel(
            id = noTrx, noTrx = noTrx, tanggal = DateTimeUtils.getCurrentDateTimeString(), kodeSupplier = "S1", supplier = "Sumber",
            total = total, discount = 1000.0, discAkhir = 500.0, tunai = tunai, nonTunai = 0.0, sisa = total - 1500.0 - tunai
        )
        vm.beliRepository.saveTransaction(head, listOf(BeliDetailModel(id = "$noTrx-1", noTrx = noTrx, noUrut = 1)), null, null)
    }

    @Test
    fun `history sums leave out deleted purchases`() {
        val vm = viewModel()
        purchase(vm, "PB1", 10000.0, 5000.0)
        purchase(vm, "PB2", 20000.0, 10000.0)
        runBlocking { vm.beliRepository.deleteTransaction("PB2") }
        vm.toggleView()
        waitFor { vm.state.historyData?.items?.size == 2 && !vm.state.isLoading }
        assertEquals(8500.0, vm.state.historySumTotal)
        assertEquals(5000.0, vm.state.historySumBayar)
        assertEquals(3500.0, vm.state.historySumSisa)
    }

    @Test
    fun `authorization refuses a wrong password and runs the action on the right one`() {
        val vm = viewModel()
        purchase(vm, "PB1", 10000.0, 8500.0)
        vm.deleteHistory(BeliHeadModel(id = "PB1", noTrx = "PB1"))
        waitFor { vm.state.authState.isAuthOpen }
        val spv = vm.state.authState.authUsers.single()
        assertEquals("spv", spv.userId)
        vm.onAuthUserSelected(spv)
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        assertEquals("Password salah", vm.state.authState.authError)
        assertEquals(listOf("PB1" to 0), heads())
        vm.onAuthPasswordChange("123")
        vm.confirmAuth()
        waitFor("delete") { heads() == listOf("PB1" to 1) }
        assertEquals(false, vm.state.authState.isAuthOpen)
    }
}
