package snr.keikopos.models

/**
 * A daily user row as a remote source sends it: every value but the id may be missing.
 * tunai / nonTunai are the day's totalTunai / totalNonTunai.
 */
data class RSalesDailyUser(
    val id: String,
    val tanggal: String? = null,
    val userId: String? = null,
    val modal: Double? = null,
    val setoran: Double? = null,
    val jual: Double? = null,
    val jualTunai: Double? = null,
    val jualNonTunai: Double? = null,
    val jualKredit: Double? = null,
    val piutang: Double? = null,
    val piutangTunai: Double? = null,
    val piutangNonTunai: Double? = null,
    val returBeli: Double? = null,
    val returBeliTunai: Double? = null,
    val beli: Double? = null,
    val beliTunai: Double? = null,
    val beliNonTunai: Double? = null,
    val hutang: Double? = null,
    val hutangTunai: Double? = null,
    val hutangNonTunai: Double? = null,
    val biayaOperasional: Double? = null,
    val biayaOperasionalTunai: Double? = null,
    val biayaOperasionalNonTunai: Double? = null,
    val returJual: Double? = null,
    val returJualTunai: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val selisih: Double? = null,
    val version: Long? = null
)
