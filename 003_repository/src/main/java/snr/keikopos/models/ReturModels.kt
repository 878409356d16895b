package snr.keikopos.models

/**
 * Head of a sales return (kode / nama = customer) or a purchase return (kode / nama = supplier).
 * tanggal is "yyyy-MM-dd HH:mm:ss" as stored.
 */
data class ReturHeadModel(
    val id: String,
    val noTrx: String,
    val tanggal: String,
    val kode: String? = null,
    val nama: String? = null,
    val total: Double? = null,
    val tunai: Double? = null
)

/** One returned line of a sales return head (idHd). */
data class ReturDetailModel(
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val subTotal: Double? = null
)
