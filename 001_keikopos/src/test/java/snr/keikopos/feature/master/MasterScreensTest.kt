/*
 * Tests the save paths of the supplier, customer and company-profile screens, using files in a
 * JUnit temporary folder. The supplier and customer tests each open their own SQLite file and
 * reach repositories through RepositorySwitcher. The profile test writes a properties file through
 * SessionManager and rereads it with a second instance.
 */
package snr.keikopos.feature.master

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher

class MasterScreensTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun supplierIsSavedAndListed() = runBlocking {
        KeikoDatabase(dir.resolve("s.db").toString()).use { db ->
            val repository = RepositorySwitcher(db).supplierRepository
            repository.saveSupplier(SupplierModel("S01", "Sinar Jaya", "Jl. Pasar 1", "0211"))
            // The flow's first emission after the save already holds the new row, with all four
            // fields unchanged.
            assertEquals(listOf(SupplierModel("S01", "Sinar Jaya", "Jl. Pasar 1", "0211")), repository.getSupplierFlow().first())
        }
    }

    @Test
    fun customerIsSavedAndFoundByKodeKeepingItsPoints() = runBlocking {
        KeikoDatabase(dir.resolve("c.db").toString()).use { db ->
            val repository = RepositorySwitcher(db).customerRepository
            repository.saveCustomer(CustomerModel("C01", "Budi", point = 12.0))
            // Saving the form over an existing kode keeps the stored point of 12.0. The empty
            // fourth argument is stored as null.
            saveCustomerForm(repository, "C01", "Budi Santoso", "Jl. Melati 2", "")
            assertEquals(CustomerModel("C01", "Budi Santoso", "Jl. Melati 2", null, 12.0), repository.getCustomerByKode("C01"))
        }
    }

    @Test
    fun companyProfileIsSavedToTheSettings() {
        val file = dir.resolve("keikopos.properties").toFile()
        // Spaces around the store name are trimmed before saving.
        saveCompanyProfile(SessionManager(file), " Toko Maju ", "Jl. Raya 3", "0812", "01.234.567.8")
        val read = SessionManager(file)
        assertEquals(listOf("Toko Maju", "Jl. Raya 3", "0812", "01.234.567.8"),
            listOf(read.storeName, read.storeAddress, read.storePhone, read.storeNpwp))
    }
}
