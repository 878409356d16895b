/*
 * Holds the values one printed receipt needs: the store, the customer, each sold line as a
 * ReceiptItem, and the totals and payment.
 */
package snr.keikopos.models

/**
 * One printed line. Unlike the stored sales detail, every value here except lokasi is non-null.
 */
data class ReceiptItem(
    val no: Int,
    val kode: String,
    val nama: String,
    val qty: Double,
    val satuan: String,
    val harga: Double,
    val subTotal: Double,
    val discount: Double,
    val lokasi: String?,
    val bkp: Boolean,
    val konversi: Double
)

/** Everything one printed receipt shows; printerFormat picks the paper width. */
data class ReceiptData(
    val storeName: String,
    val storeAddress: String,
    val storePhone: String,
    val storeNpwp: String,
    val noNota: String,
    val tanggal: String,
    val customerNama: String,
    val customerAlamat: String?,
    val items: List<ReceiptItem>,
    val subTotal: Double,
    val discAkhir: Double,
    val sumDiscount: Double,
    val nonBkpTotal: Double,
    val grandTotal: Double,
    val bayarCash: Double,
    val bayarEdc: Double,
    val kembali: Double,
    val userName: String,
    val isReprint: Boolean,
    val tanggalJT: String?,
    val printerFormat: String
)
