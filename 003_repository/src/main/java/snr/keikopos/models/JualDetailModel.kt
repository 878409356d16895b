package snr.keikopos.models

/** Sales line. qty and harga are in base units; konversi is the base units per sold unit. */
data class JualDetailModel(
    val id: String = "",
    val idHd: String? = null,
    val tanggalHd: String? = null,
    val noUrut: Int? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val konversi: Double? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val discount: Double? = null,
    val subDiscount: Double? = null,
    val subTotal: Double? = null,
    val lokasi: String? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null
)
