/*
 * Tests the sales-return and purchase-return history view models. Rows go straight into
 * retur_jual_head and retur_beli_head. The test then narrows each list with a date range and a
 * search term. Every change starts a reload in loadJob, which the test joins before reading
 * state.list.
 */
package snr.keikopos.feature.transaksi

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.transaksi.returbeli.ReturBeliViewModel
import snr.keikopos.feature.transaksi.returjual.ReturJualViewModel

class ReturHistoryTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun returnsAreFilteredByDateRangeAndSearch() = runBlocking {
        KeikoDatabase(dir.resolve("t.db").toString()).use { db ->
            listOf("1" to "2025-01-05 10:00:00", "2" to "2025-01-31 21:00:00", "3" to "2025-02-01 08:00:00").forEach { (n, tgl) ->
                db.update(
                    "INSERT INTO retur_jual_head (id, noTrx, tanggal, customer, namaCustomer, total) VALUES (?, ?, ?, ?, ?, ?)",
                    "j$n", "RJ$n", tgl, "C$n", if (n == "2") "Budi" else "Ani", 1000.0
                )
                db.update(
                    "INSERT INTO retur_beli_head (id, noTrx, tanggal, kodeSupplier, supplier, total) VALUES (?, ?, ?, ?, ?, ?)",
                    "b$n", "RB$n", tgl, "S$n", if (n == "1") "Sinar" else "Jaya", 500.0
                )
            }

            val jual = ReturJualViewModel(db.returDao())
            jual.onDateFilterChange("Custom")
            jual.onStartDateChange("2025-01-01")
            // The 21:00 row on the 31st must still match, so the end of the range has to cover the
            // whole last day.
            jual.onEndDateChange("2025-01-31")
            jual.loadJob!!.join()
            // The list is newest first: RJ2 from the 31st comes before RJ1 from the 5th, and RJ3
            // from February is left out.
            assertEquals(listOf("RJ2", "RJ1"), jual.state.list.map { it.noTrx })
            // A lowercase term matches a name stored with a capital letter, so search ignores
            // case.
            jual.onSearchTermChange("budi")
            jual.loadJob!!.join()
            assertEquals(listOf("RJ2"), jual.state.list.map { it.noTrx })

            val beli = ReturBeliViewModel(db.returDao())
            // No filter label is set here, yet the start and end dates still apply. Starting on
            // the 6th drops RB1 from the 5th, and ending on 2025-02-01 keeps RB3.
            beli.onStartDateChange("2025-01-06")
            beli.onEndDateChange("2025-02-01")
            beli.loadJob!!.join()
            assertEquals(listOf("RB3", "RB2"), beli.state.list.map { it.noTrx })
            // Search also matches the transaction number.
            beli.onSearchTermChange("RB2")
            beli.loadJob!!.join()
            assertEquals(listOf("RB2"), beli.state.list.map { it.noTrx })
        }
    }
}
