package snr.keikopos.models

/** Item master. harga = selling price and hpp = cost, both per base unit (satuan). */
data class BarangModel(
    val kode: String = "",
    val nama: String = "",
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val lastModified: String? = null,
    val multiPrices: List<BarangMultiPriceModel>? = null
)

/** A further unit of a barang: qty base units at harga (selling) and modal (cost). */
data class BarangMultiPriceModel(
    val id: String,
    val satuan: String?,
    val kode: String,
    val qty: Double?,
    val harga: Double?,
    val modal: Double?,
    val barcode: String?
)

/** A barang row as the find (Cari) dialogs list it. */
data class v_BarangModel(
    val kode: String,
    val nama: String,
    val satuan: String?,
    val harga: Double?,
    val hpp: Double?
)
