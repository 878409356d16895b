package snr.keikopos.util

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/** The history screens' date-filter choices; [label] is what the dropdowns show. */
enum class DateFilter(val label: String) {
    TODAY("Hari Ini"),
    YESTERDAY("Kemarin"),
    LAST_7_DAYS("7 Hari"),
    THIS_MONTH("Bulan Ini"),
    CUSTOM("Custom");

    companion object {
        val labels: List<String> get() = entries.map { it.label }
    }
}

/** from: "yyyy-MM-dd" (start of the first day); to: "yyyy-MM-dd 23:59:59" (end of the last day). */
data class DateRange(val from: String, val to: String)

/** The filter with this label; unknown labels mean today. */
fun mapLabelToDateFilter(label: String): DateFilter =
    DateFilter.entries.firstOrNull { it.label.equals(label.trim(), ignoreCase = true) } ?: DateFilter.TODAY

/** The days [filter] covers, counted from [today]; CUSTOM takes [startDate] / [endDate] (blank -> today). */
fun resolveDateRange(filter: DateFilter, today: LocalDate, startDate: String, endDate: String): DateRange {
    val (from, to) = when (filter) {
        DateFilter.TODAY -> today to today
        DateFilter.YESTERDAY -> today.minus(1, DateTimeUnit.DAY).let { it to it }
        DateFilter.LAST_7_DAYS -> today.minus(6, DateTimeUnit.DAY) to today
        DateFilter.THIS_MONTH -> LocalDate(today.year, today.month, 1) to today
        DateFilter.CUSTOM -> return DateRange(
            startDate.trim().take(10).ifBlank { today.toString() },
            endDate.trim().take(10).ifBlank { today.toString() } + " 23:59:59"
        )
    }
    return DateRange(from.toString(), "$to 23:59:59")
}
