/*
 * Tests LocalDailyUserRepository against an in-memory KeikoDatabase filled with raw SQL. One test
 * checks how a user's day is recalculated from the transaction and payment tables. The others
 * check that null modal or setoran leave stored values alone, that only rows the remote accepted
 * are marked synced, and that downloadDelta fetches only rows above the local highest version.
 */
package snr.keikopos.shared.repository

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.RSalesDailyUser

class LocalDailyUserRepositoryTest {
    private val db = KeikoDatabase(":memory:")
    private val dao = db.dailyUserDao()
    private val repo = LocalDailyUserRepository(dao)

    /**
     * noTrx is set equal to id. extra is a raw SET fragment applied in a second update after the
     * insert.
     */
    private fun add(table: String, id: String, tanggal: String, userId: String, total: Double, tunai: Double, extra: String = "") =
        db.update("INSERT INTO $table (id, noTrx, tanggal, userId, total, tunai) VALUES (?, ?, ?, ?, ?, ?)", id, id, tanggal, userId, total, tunai)
            .also { if (extra.isNotEmpty()) db.update("UPDATE $table SET $extra WHERE id = ?", id) }

    /**
     * Every payment row belongs to ani on the tested day, and its total is tunai plus nonTunai.
     */
    private fun pay(table: String, id: String, tunai: Double, nonTunai: Double) =
        db.update("INSERT INTO $table (id, tanggal, userId, total, tunai, nonTunai) VALUES (?, '2025-01-15', 'ani', ?, ?, ?)",
            id, tunai + nonTunai, tunai, nonTunai)

    @Test
    fun `a day is recalculated from its sums`() = runBlocking {
        // Sets modal 100 and setoran 400 for ani's day.
        repo.postDailyUser("d1", "2025-01-15", "ani", 100.0, 400.0)
        add("jual_head", "j1", "2025-01-15 09:00:00", "ani", 700.0, 500.0, "nonTunai = 150, change = 50")
        // j2 is pending, j3 is another user's and j4 is on the next day, so only j1 should count
        // as sales.
        add("jual_head", "j2", "2025-01-15 10:00:00", "ani", 90.0, 90.0, "isPending = 1")
        add("jual_head", "j3", "2025-01-15 11:00:00", "budi", 80.0, 80.0)
        add("jual_head", "j4", "2025-01-16 09:00:00", "ani", 60.0, 60.0)
        // The expected beli of 200 equals both 230 - 20 - 10 and b1's tunai.
        add("beli_head", "b1", "2025-01-15 12:00:00", "ani", 230.0, 200.0, "discount = 20, discAkhir = 10")
        // b2 is voided, so its 999 must not appear in any figure.
        add("beli_head", "b2", "2025-01-15 12:30:00", "ani", 999.0, 999.0, "isDeleted = 1")
        add("retur_beli_head", "rb", "2025-01-15", "ani", 20.0, 20.0)
        add("retur_jual_head", "rj", "2025-01-15", "ani", 10.0, 10.0)
        pay("bayar_piutang", "p", 50.0, 5.0)
        pay("bayar_hutang", "h", 30.0, 0.0)
        pay("biaya_operasional", "o", 40.0, 0.0)

        val ani = repo.getDailyUsers("2025-01-15", calculate = true).single()
        // jualKredit 50 equals 700 - 500 - 150 and also j1's change. piutang 55 is the 50 + 5 of
        // bayar_piutang.
        assertEquals(listOf(700.0, 500.0, 150.0, 50.0, 200.0, 55.0), with(ani) { listOf(jual, jualTunai, jualNonTunai, jualKredit, beli, piutang) })
        // 100 + 500 + 50 + 20 - 200 - 30 - 40 - 10
        assertEquals(390.0, ani.tunai)
        // 150 non-cash comes from j1 and 5 from the receivable payment.
        assertEquals(150.0 + 5.0, ani.nonTunai)
        // setoran 400 minus the computed cash of 390.
        assertEquals(10.0, ani.selisih)
    }

    @Test
    fun `postDailyUser keeps the stored modal and setoran on null`() = runBlocking {
        repo.postDailyUser("d1", "2025-01-15", "ani", 100.0, null)
        repo.postDailyUser("d1", "2025-01-15", "ani", null, 400.0)
        // Both values are null, so nothing stored should change.
        repo.postDailyUser("d1", "2025-01-15", "ani", null, null)
        val row = dao.selectById("d1")!!
        assertEquals(100.0 to 400.0, row.modal to row.setoran)
    }

    @Test
    fun `uploadUnsynced marks only the rows the remote accepted`() = runBlocking {
        listOf("a", "b", "c").forEach { repo.postDailyUser(it, "2025-01-15", it, 1.0, 1.0) }
        // Delegation gives the fake remote every other member of a real repository on its own
        // database. Here a accepts, b returns false and c throws.
        val remote = object : DailyUserRepository by LocalDailyUserRepository(KeikoDatabase(":memory:").dailyUserDao()) {
            override suspend fun postDailyUser(id: String, tanggal: String, userId: String, modal: Double?, setoran: Double?) =
                if (id == "c") error("offline") else id != "b"
        }
        LocalDailyUserRepository(dao, remote).uploadUnsynced()
        // Only a is marked synced. A false reply and an exception both leave the row unsynced.
        assertEquals(listOf("b", "c"), dao.selectUnsyncedDailyUser().map { it.id }.sorted())
    }

    @Test
    fun `downloadDelta stores what comes after the highest version`() = runBlocking {
        val remote = LocalDailyUserRepository(KeikoDatabase(":memory:").dailyUserDao())
        listOf("r1", "r2", "r3").forEach { remote.postDailyUser(it, "2025-01-15", it, 1.0, null) }
        // The local highest version is 2, so only remote rows above it should be fetched.
        dao.upsert(RSalesDailyUser("x", "2025-01-15", "x", version = 2).toEntity())

        LocalDailyUserRepository(dao, remote).downloadDelta()
        // The remote rows get versions 1 to 3, so only r3 (version 3) arrives after x.
        assertEquals(listOf("x" to 2L, "r3" to 3L), dao.selectAfter(0).map { it.id to it.version })
        assertEquals(3L, dao.getMaxVersion())
    }
}
