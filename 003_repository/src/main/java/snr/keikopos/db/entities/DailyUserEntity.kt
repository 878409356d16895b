/*
 * Holds one daily_user row as an entity and converts it to and from RSalesDailyUser, the form
 * exchanged with a remote source. Only modal and setoran are nullable on the entity. Every total
 * defaults to 0.0, so a fresh row can be built from the id, day, user and those two values alone.
 * toModel renames totalTunai and totalNonTunai to tunai and nonTunai and drops isSynced. toEntity
 * fills absent values with 0.0 or an empty string and marks the row synced.
 */
package snr.keikopos.db.entities

import snr.keikopos.models.RSalesDailyUser

/** One row of daily_user: a user's opening float (modal), deposit (setoran) and totals of one day. */
data class DailyUserEntity(
    val id: String,
    val tanggal: String,
    val userId: String,
    val modal: Double?,
    val setoran: Double?,
    val jual: Double = 0.0,
    val jualTunai: Double = 0.0,
    val jualNonTunai: Double = 0.0,
    val jualKredit: Double = 0.0,
    val piutang: Double = 0.0,
    val piutangTunai: Double = 0.0,
    val piutangNonTunai: Double = 0.0,
    val returBeli: Double = 0.0,
    val returBeliTunai: Double = 0.0,
    val beli: Double = 0.0,
    val beliTunai: Double = 0.0,
    val beliNonTunai: Double = 0.0,
    val hutang: Double = 0.0,
    val hutangTunai: Double = 0.0,
    val hutangNonTunai: Double = 0.0,
    val biayaOperasional: Double = 0.0,
    val biayaOperasionalTunai: Double = 0.0,
    val biayaOperasionalNonTunai: Double = 0.0,
    val returJual: Double = 0.0,
    val returJualTunai: Double = 0.0,
    val totalTunai: Double = 0.0,
    val totalNonTunai: Double = 0.0,
    val selisih: Double = 0.0,
    val isSynced: Int = 0,
    val version: Long = 0
)

/**
 * version travels with the model so the receiver can tell which change this is; isSynced stays
 * local and is not sent.
 */
fun DailyUserEntity.toModel() = RSalesDailyUser(
    id = id, tanggal = tanggal, userId = userId, modal = modal, setoran = setoran,
    jual = jual, jualTunai = jualTunai, jualNonTunai = jualNonTunai, jualKredit = jualKredit,
    piutang = piutang, piutangTunai = piutangTunai, piutangNonTunai = piutangNonTunai,
    returBeli = returBeli, returBeliTunai = returBeliTunai,
    beli = beli, beliTunai = beliTunai, beliNonTunai = beliNonTunai,
    hutang = hutang, hutangTunai = hutangTunai, hutangNonTunai = hutangNonTunai,
    biayaOperasional = biayaOperasional, biayaOperasionalTunai = biayaOperasionalTunai,
    biayaOperasionalNonTunai = biayaOperasionalNonTunai,
    returJual = returJual, returJualTunai = returJualTunai,
    tunai = totalTunai, nonTunai = totalNonTunai, selisih = selisih, version = version
)

/** A downloaded row: missing totals are 0.0, it is marked synced and keeps the remote's version. */
fun RSalesDailyUser.toEntity() = DailyUserEntity(
    id = id, tanggal = tanggal ?: "", userId = userId ?: "", modal = modal, setoran = setoran,
    jual = jual ?: 0.0, jualTunai = jualTunai ?: 0.0, jualNonTunai = jualNonTunai ?: 0.0,
    jualKredit = jualKredit ?: 0.0, piutang = piutang ?: 0.0, piutangTunai = piutangTunai ?: 0.0,
    piutangNonTunai = piutangNonTunai ?: 0.0, returBeli = returBeli ?: 0.0, returBeliTunai = returBeliTunai ?: 0.0,
    beli = beli ?: 0.0, beliTunai = beliTunai ?: 0.0, beliNonTunai = beliNonTunai ?: 0.0,
    hutang = hutang ?: 0.0, hutangTunai = hutangTunai ?: 0.0, hutangNonTunai = hutangNonTunai ?: 0.0,
    biayaOperasional = biayaOperasional ?: 0.0, biayaOperasionalTunai = biayaOperasionalTunai ?: 0.0,
    biayaOperasionalNonTunai = biayaOperasionalNonTunai ?: 0.0,
    returJual = returJual ?: 0.0, returJualTunai = returJualTunai ?: 0.0,
    totalTunai = tunai ?: 0.0, totalNonTunai = nonTunai ?: 0.0, selisih = selisih ?: 0.0,
    isSynced = 1, version = version ?: 0
)
