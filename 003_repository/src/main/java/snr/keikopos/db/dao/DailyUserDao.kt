/*
 * Reads and writes daily_user rows and computes, per user and day, the sums those rows are rebuilt
 * from. Every read maps a row through toDailyUser. upsert stores an entity and lets SQL pick its
 * version, and updateSyncStatusDailyUser records the version the remote sent back. The sum methods
 * all go through one private helper that builds a single SUM query over a transaction table,
 * filtered to the user, the day's date part and rows not deleted. COLUMNS fixes both the insert
 * column list and the order in which upsert binds its values.
 */
package snr.keikopos.db.dao

import java.sql.ResultSet
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dbl
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.long

/**
 * daily_user rows and the day's sums they are recalculated from. version orders the changes for
 * getAfter: an unsynced row (a local change) gets the highest version + 1 on each upsert; a synced
 * row (downloaded, or accepted by the remote) keeps the version it carries, the remote's. The delta
 * mark, getMaxVersion, is therefore the highest version among synced rows.
 */
class DailyUserDao(private val db: KeikoDatabase) {

    /**
     * The first row with this id, or null when there is none.
     */
    fun selectById(id: String): DailyUserEntity? =
        db.query("SELECT * FROM daily_user WHERE id = ?", id) { it.toDailyUser() }.firstOrNull()

    /**
     * date() drops the time part on both sides, so a tanggal stored with a time still matches a
     * day given as a plain date; rows are ordered by userId.
     */
    fun selectByDate(date: String): List<DailyUserEntity> =
        db.query("SELECT * FROM daily_user WHERE date(tanggal) = date(?) ORDER BY userId", date) { it.toDailyUser() }

    /**
     * The rows still to send, those with isSynced = 0; no order is set.
     */
    fun selectUnsyncedDailyUser(): List<DailyUserEntity> =
        db.query("SELECT * FROM daily_user WHERE isSynced = 0") { it.toDailyUser() }

    /**
     * Only rows strictly above [version], oldest change first. Passing the mark from getMaxVersion
     * returns just the rows whose version lies above every synced one.
     */
    fun selectAfter(version: Long): List<DailyUserEntity> =
        db.query("SELECT * FROM daily_user WHERE version > ? ORDER BY version", version) { it.toDailyUser() }

    /**
     * MAX over no rows still yields one row holding NULL, so first() does not fail and the result
     * is null while nothing is synced.
     */
    fun getMaxVersion(): Long? =
        db.query("SELECT MAX(version) AS v FROM daily_user WHERE isSynced = 1") { it.long("v") }.first()

    fun upsert(e: DailyUserEntity) {
        // Values bind in COLUMNS order, then isSynced a second time for the CASE test, then the
        // entity's version. Example: with the table's highest version at 7, an unsynced entity is
        // stored with 8, while a synced one carrying 5 keeps 5. The MAX subquery reads the table
        // before the replace, so the row's own old version counts toward the maximum.
        db.update(
            "INSERT OR REPLACE INTO daily_user (${COLUMNS.joinToString()}, version) VALUES " +
                "(${COLUMNS.joinToString { "?" }}, " +
                "CASE WHEN ? = 1 THEN ? ELSE (SELECT IFNULL(MAX(version), 0) + 1 FROM daily_user) END)",
            e.id, e.tanggal, e.userId, e.modal, e.setoran, e.jual, e.jualTunai, e.jualNonTunai, e.jualKredit,
            e.piutang, e.piutangTunai, e.piutangNonTunai, e.returBeli, e.returBeliTunai,
            e.beli, e.beliTunai, e.beliNonTunai, e.hutang, e.hutangTunai, e.hutangNonTunai,
            e.biayaOperasional, e.biayaOperasionalTunai, e.biayaOperasionalNonTunai, e.returJual, e.returJualTunai,
            e.totalTunai, e.totalNonTunai, e.selisih, e.isSynced, e.isSynced, e.version
        )
    }

    /**
     * [version] is the remote's version of the row; null = not known yet (0), so the next
     * downloadDelta fetches the row back with it.
     */
    fun updateSyncStatusDailyUser(id: String, isSynced: Int, version: Long?) {
        db.update("UPDATE daily_user SET isSynced = ?, version = ? WHERE id = ?", isSynced, version ?: 0L, id)
    }

    // A day's sums: rows of that user, not deleted, whose date part is the date; sales leave out pending ones.
    fun sumJual(tanggal: String, userId: String) = sum("jual_head", "total", tanggal, userId, JUAL)
    fun sumJualTunai(tanggal: String, userId: String) = sum("jual_head", "tunai", tanggal, userId, JUAL)
    fun sumJualNonTunai(tanggal: String, userId: String) = sum("jual_head", "nonTunai", tanggal, userId, JUAL)
    /**
     * jualKredit is the sum of the change column, the unpaid part of each sale.
     */
    fun sumJualKredit(tanggal: String, userId: String) = sum("jual_head", "change", tanggal, userId, JUAL)
    fun sumPiutang(tanggal: String, userId: String) = sum("bayar_piutang", "total", tanggal, userId)
    fun sumPiutangTunai(tanggal: String, userId: String) = sum("bayar_piutang", "tunai", tanggal, userId)
    fun sumPiutangNonTunai(tanggal: String, userId: String) = sum("bayar_piutang", "nonTunai", tanggal, userId)
    /**
     * Net purchase total, with IFNULL counting a missing value as 0. A head with total 220,
     * discount 10 and discAkhir 10 adds 200.
     */
    fun sumBeli(tanggal: String, userId: String) =
        sum("beli_head", "IFNULL(total, 0) - IFNULL(discount, 0) - IFNULL(discAkhir, 0)", tanggal, userId)
    fun sumBeliTunai(tanggal: String, userId: String) = sum("beli_head", "tunai", tanggal, userId)
    fun sumBeliNonTunai(tanggal: String, userId: String) = sum("beli_head", "nonTunai", tanggal, userId)
    fun sumHutang(tanggal: String, userId: String) = sum("bayar_hutang", "total", tanggal, userId)
    fun sumHutangTunai(tanggal: String, userId: String) = sum("bayar_hutang", "tunai", tanggal, userId)
    fun sumHutangNonTunai(tanggal: String, userId: String) = sum("bayar_hutang", "nonTunai", tanggal, userId)
    fun sumBiayaOperasional(tanggal: String, userId: String) = sum("biaya_operasional", "total", tanggal, userId)
    fun sumBiayaOperasionalTunai(tanggal: String, userId: String) = sum("biaya_operasional", "tunai", tanggal, userId)
    fun sumBiayaOperasionalNonTunai(tanggal: String, userId: String) = sum("biaya_operasional", "nonTunai", tanggal, userId)
    fun sumReturJual(tanggal: String, userId: String) = sum("retur_jual_head", "total", tanggal, userId)
    fun sumReturJualTunai(tanggal: String, userId: String) = sum("retur_jual_head", "tunai", tanggal, userId)
    fun sumReturBeli(tanggal: String, userId: String) = sum("retur_beli_head", "total", tanggal, userId)
    fun sumReturBeliTunai(tanggal: String, userId: String) = sum("retur_beli_head", "tunai", tanggal, userId)

    /**
     * SUM over no matching rows gives NULL, so each sum returns null for a user or day without
     * rows. [extra] is spliced in right after isDeleted = 0 and must therefore begin with " AND".
     * table and expr enter the SQL as text; only userId and tanggal are bound.
     */
    private fun sum(table: String, expr: String, tanggal: String, userId: String, extra: String = ""): Double? =
        db.query(
            "SELECT SUM($expr) AS s FROM $table WHERE isDeleted = 0$extra AND userId = ? AND date(tanggal) = date(?)",
            userId, tanggal
        ) { it.dbl("s") }.first()

    /**
     * modal and setoran go through dbl so that an unset value stays null. The other columns use
     * getDouble, which JDBC returns as 0.0 for SQL NULL.
     */
    private fun ResultSet.toDailyUser() = DailyUserEntity(
        id = getString("id"), tanggal = getString("tanggal"), userId = getString("userId"),
        modal = dbl("modal"), setoran = dbl("setoran"),
        jual = getDouble("jual"), jualTunai = getDouble("jualTunai"), jualNonTunai = getDouble("jualNonTunai"),
        jualKredit = getDouble("jualKredit"), piutang = getDouble("piutang"), piutangTunai = getDouble("piutangTunai"),
        piutangNonTunai = getDouble("piutangNonTunai"), returBeli = getDouble("returBeli"),
        returBeliTunai = getDouble("returBeliTunai"), beli = getDouble("beli"), beliTunai = getDouble("beliTunai"),
        beliNonTunai = getDouble("beliNonTunai"), hutang = getDouble("hutang"), hutangTunai = getDouble("hutangTunai"),
        hutangNonTunai = getDouble("hutangNonTunai"), biayaOperasional = getDouble("biayaOperasional"),
        biayaOperasionalTunai = getDouble("biayaOperasionalTunai"),
        biayaOperasionalNonTunai = getDouble("biayaOperasionalNonTunai"), returJual = getDouble("returJual"),
        returJualTunai = getDouble("returJualTunai"), totalTunai = getDouble("totalTunai"),
        totalNonTunai = getDouble("totalNonTunai"), selisih = getDouble("selisih"),
        isSynced = getInt("isSynced"), version = getLong("version")
    )

    private companion object {
        // The leading space lets sum append it directly after isDeleted = 0.
        const val JUAL = " AND isPending = 0"
        // upsert binds the entity's values in exactly this order. isSynced must stay last, because
        // the CASE placeholders follow it.
        val COLUMNS = listOf(
            "id", "tanggal", "userId", "modal", "setoran", "jual", "jualTunai", "jualNonTunai", "jualKredit",
            "piutang", "piutangTunai", "piutangNonTunai", "returBeli", "returBeliTunai",
            "beli", "beliTunai", "beliNonTunai", "hutang", "hutangTunai", "hutangNonTunai",
            "biayaOperasional", "biayaOperasionalTunai", "biayaOperasionalNonTunai", "returJual", "returJualTunai",
            "totalTunai", "totalNonTunai", "selisih", "isSynced"
        )
    }
}
