package snr.keikopos.hardware

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import snr.keikopos.data.SessionManager
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.ReceiptData

/**
 * Lays a receipt out as plain text for the paper width of printerFormat and writes it to the
 * printer port named in the settings (on machines without a printer, a plain file).
 */
class ReceiptService(private val sessionManager: SessionManager) {
    private val stampFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")

    /** Now, as printed on a receipt: "dd-MM-yyyy HH:mm". */
    fun getCurrentDateTimeStr(): String = LocalDateTime.now().format(stampFormat)

    /** Prints [data]; returns false when the port cannot be written. */
    fun printReceipt(data: ReceiptData): Boolean = try {
        appendToPort(sessionManager.printerPort, layout(data).toByteArray(Charsets.UTF_8))
        true
    } catch (e: Exception) {
        System.err.println("Cetak nota gagal (${sessionManager.printerPort}): ${e.message}")
        false
    }

    /** The receipt text: 48 columns for "80mm", 32 otherwise. */
    private fun layout(data: ReceiptData): String {
        val width = if (data.printerFormat.startsWith("80")) 48 else 32
        val line = "-".repeat(width)
        val out = StringBuilder()
        fun add(s: String) = out.append(s.take(width)).append('\n')
        fun center(s: String) { if (s.isNotBlank()) s.chunked(width).forEach { add(it.padStart((width + it.length) / 2)) } }
        fun lr(left: String, right: String) =
            add(left.take((width - right.length - 1).coerceAtLeast(0)).padEnd(width - right.length) + right)
        fun money(v: Double) = formatInputNumber(v)

        center(data.storeName)
        center(data.storeAddress)
        center(data.storePhone)
        if (data.storeNpwp.isNotBlank()) center("NPWP ${data.storeNpwp}")
        if (data.isReprint) center("*** CETAK ULANG ***")
        add(line)
        lr("No", data.noNota)
        lr("Tgl", data.tanggal)
        lr("Kasir", data.userName)
        lr("Pelanggan", data.customerNama)
        data.customerAlamat?.takeIf { it.isNotBlank() }?.let { add(it) }
        add(line)
        for (item in data.items) {
            item.nama.chunked(width).forEach { add(it) }
            lr("  ${formatInputNumber(item.qty)} ${item.satuan} x ${money(item.harga)}", money(item.subTotal))
            if (item.discount > 0) lr("  Diskon", "-" + money(item.discount))
        }
        add(line)
        lr("Subtotal", money(data.subTotal))
        if (data.sumDiscount > 0) lr("Total diskon", money(data.sumDiscount))
        if (data.discAkhir > 0) lr("Diskon akhir", "-" + money(data.discAkhir))
        lr("TOTAL", money(data.grandTotal))
        lr("Tunai", money(data.bayarCash))
        if (data.bayarEdc > 0) lr("Kartu", money(data.bayarEdc))
        lr("Kembali", money(data.kembali))
        data.tanggalJT?.takeIf { it.isNotBlank() }?.let { lr("Jatuh tempo", it) }
        add(line)
        center("Terima kasih")
        out.append("\n\n\n")
        return out.toString()
    }
}

/** Appends [bytes] to the port (device or file), creating a missing file's folder. */
internal fun appendToPort(port: File, bytes: ByteArray) {
    port.absoluteFile.parentFile?.mkdirs()
    java.io.FileOutputStream(port, true).use { it.write(bytes) }
}
