package snr.keikopos.global

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

// Indonesian-style numbers: "." groups thousands, "," marks decimals (1.234,5).
private val inputSymbols = DecimalFormatSymbols().apply {
    groupingSeparator = '.'
    decimalSeparator = ','
}

/** 15000.0 -> "15.000", 1234.5 -> "1.234,5". */
fun formatInputNumber(value: Double): String = DecimalFormat("#,##0.##", inputSymbols).format(value)

/**
 * Reads a typed number; blank or invalid text gives 0.0. "15.000" -> 15000.0, "1.234,5" -> 1234.5,
 * "1,5" -> 1.5. A single "." followed by other than three digits is a decimal point ("1.5" -> 1.5),
 * so numbers written by Double.toString still read back.
 */
fun toDoubleLocale(value: String): Double {
    val s = value.trim().replace(" ", "")
    if (s.isEmpty()) return 0.0
    val normalized = when {
        s.contains(',') -> s.replace(".", "").replace(',', '.')
        s.count { it == '.' } > 1 -> s.replace(".", "")
        s.contains('.') && s.substringAfter('.').length == 3 && !s.contains('E') -> s.replace(".", "")
        else -> s
    }
    return normalized.toDoubleOrNull() ?: 0.0
}
