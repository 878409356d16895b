package snr.keikopos.models

/** Purchase head. Net total = total - discount - discAkhir; sisa = what is still owed. */
data class BeliHeadModel(
    val id: String = "",
    val noTrx: String? = null,
    val tanggal: String? = null,
    val tgl3: String? = null,
    val kodeSupplier: String? = null,
    val supplier: String? = null,
    val subTotal: Double? = null,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val ppn: Double? = null,
    val total: Double? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val totalTagihan: Double? = null,
    val sisa: Double? = null,
    val lunas: Boolean? = null,
    val isUpdate: Boolean? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)

/** Purchase line; qty and hpp in base units (satuan1), konversi base units per satuan2. */
data class BeliDetailModel(
    val id: String = "",
    val noTrx: String? = null,
    val noUrut: Int? = null,
    val trxDate: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan1: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val subDiscount: Double? = null,
    val subTotal: Double? = null,
    val lokasi: String? = null
)
