package snr.keikopos.models

/** Sales head. change / bayar2 = the unpaid part; isPending = parked sale; voidReason set on delete. */
data class JualHeadModel(
    val id: String,
    val noTrx: String,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val total: Double? = null,
    val bayar: Double? = null,
    val bayar2: Double? = null,
    val change: Double? = null,
    val fullPayment: Boolean? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val nonTunaiPoint: Double? = null,
    val point: Double? = null,
    val kembali: Double? = null,
    val discAkhir: Double? = null,
    val jTempo: String? = null,
    val userId: String? = null,
    val isPending: Boolean = false,
    val isDeleted: Boolean = false,
    val voidReason: String? = null
)
