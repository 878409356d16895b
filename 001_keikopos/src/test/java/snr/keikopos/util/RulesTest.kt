/*
 * Checks the shared rules the sale and purchase screens rely on. Date-filter labels resolve to a
 * start date and an end at 23:59:59 on the last day. Typed numbers parse Indonesian style, and
 * transaction numbers continue the day's highest in each table. The cash drawer opens only when it
 * is switched on and cash is taken. The numbering test goes through DatabaseHelper.open, so
 * IdGenerator reads the program-wide database. The drawer test points printerPort at a file in the
 * temp folder and inspects its bytes.
 */
package snr.keikopos.util

import java.io.File
import java.nio.file.Files
import java.time.LocalDate as JavaDate
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager

/** The rules the sale and purchase screens rest on: date ranges, typed numbers, numbering, the drawer. */
class RulesTest {
    private val dir = Files.createTempDirectory("rules").toFile()

    @Test
    fun dateFiltersResolveToDayRanges() {
        val today = LocalDate(2026, 3, 15)
        // Bulan Ini runs from the first of the month to the end of today.
        assertEquals(DateRange("2026-03-01", "2026-03-15 23:59:59"), resolveDateRange(mapLabelToDateFilter("Bulan Ini"), today, "", ""))
        // 7 Hari counts today as one of the seven days: from the 9th to the 15th.
        assertEquals(DateRange("2026-03-09", "2026-03-15 23:59:59"), resolveDateRange(mapLabelToDateFilter("7 Hari"), today, "", ""))
        assertEquals(DateRange("2026-01-02", "2026-01-05 23:59:59"), resolveDateRange(mapLabelToDateFilter("Custom"), today, "2026-01-02", "2026-01-05"))
        // An unknown label means today.
        assertEquals(DateRange("2026-03-15", "2026-03-15 23:59:59"), resolveDateRange(mapLabelToDateFilter("?"), today, "2026-01-02", ""))
    }

    @Test
    fun typedNumbersReadIndonesianStyle() {
        // A dot groups thousands and a comma marks decimals. Empty or non-numeric text gives 0.0
        // rather than throwing.
        assertEquals(listOf(15000.0, 1234.5, 1.5, 0.0, 0.0), listOf("15.000", "1.234,5", "1.5", "", "abc").map(::toDoubleLocale))
        // Formatting and then parsing returns the same value.
        assertEquals(1234.5, toDoubleLocale(formatInputNumber(1234.5)))
    }

    @Test
    fun transactionNumbersFollowTheDaysHighest() {
        val db = DatabaseHelper.open(File(dir, "pos.db").path)
        val day = "PB" + JavaDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
        // The third row belongs to another day and is ignored. Today's highest suffix is 0007, so
        // the next is 0008.
        db.update("INSERT INTO beli_head (id, noTrx, tanggal) VALUES ('1', ?, ''), ('2', ?, ''), ('3', 'PB199901019999', '')", "${day}0002", "${day}0007")
        assertEquals("${day}0008", IdGenerator.generateTrxNo(TransactionType.PEMBELIAN))
        // Each type counts in its own table.
        assertEquals("PJ${day.drop(2)}0001", IdGenerator.generateTrxNo(TransactionType.PENJUALAN))
    }

    @Test
    fun cashDrawerOpensOnlyWhenOnAndCashTaken() {
        val port = File(dir, "port.bin")
        // Cash with the drawer switched off, and the drawer switched on with no cash, must both
        // leave the port file unwritten.
        PeripheralManager.openCashDrawerIfConfigured(5000.0, SessionManager(settings("cashDrawer=false")))
        PeripheralManager.openCashDrawerIfConfigured(0.0, SessionManager(settings("cashDrawer=true")))
        assertNull(port.takeIf { it.exists() })
        PeripheralManager.openCashDrawerIfConfigured(5000.0, SessionManager(settings("cashDrawer=true")))
        // The test checks only the first two bytes written to the port file.
        assertEquals(listOf(0x1B, 0x70), port.readBytes().take(2).map { it.toInt() })
    }

    /**
     * Each call rewrites the same s.properties before it is passed to SessionManager.
     */
    private fun settings(line: String) = File(dir, "s.properties").apply { writeText("$line\nprinterPort=port.bin") }
}
