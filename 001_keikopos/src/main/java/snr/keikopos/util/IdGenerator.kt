package snr.keikopos.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import snr.keikopos.db.DatabaseHelper

/** Kinds of numbered transactions, with their number prefix and head table. */
enum class TransactionType(val prefix: String, val table: String) {
    PENJUALAN("PJ", "jual_head"),
    PEMBELIAN("PB", "beli_head")
}

object IdGenerator {
    private val dayFormat = DateTimeFormatter.ofPattern("yyyyMMdd")

    /**
     * Next number of the day: prefix + yyyyMMdd + 4-digit running number, e.g. PJ202501310001,
     * one above the highest number of that day already in the type's head table.
     */
    fun generateTrxNo(type: TransactionType): String {
        val dayPrefix = type.prefix + LocalDate.now().format(dayFormat)
        val used = DatabaseHelper.database.query(
            "SELECT noTrx FROM ${type.table} WHERE noTrx LIKE ?", "$dayPrefix%"
        ) { it.getString("noTrx") }
        val last = used.mapNotNull { it.removePrefix(dayPrefix).toIntOrNull() }.maxOrNull() ?: 0
        return dayPrefix + (last + 1).toString().padStart(4, '0')
    }
}
