package snr.keikopos.db

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import snr.keikopos.db.dao.DailyUserDao
import snr.keikopos.db.dao.MoPulPriceListDao
import snr.keikopos.db.dao.ReturDao
import snr.keikopos.db.dao.StockUseDao
import snr.keikopos.models.PageResult

/**
 * One SQLite file (sqlite-jdbc). The schema in keikopos-schema.sql is created on open. All access
 * goes through one connection, so the helpers below are synchronized.
 */
class KeikoDatabase(val path: String) : AutoCloseable {
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$path")

    init {
        val schema = KeikoDatabase::class.java.getResourceAsStream("/keikopos-schema.sql")!!
            .bufferedReader().use { it.readText() }
        connection.createStatement().use { st ->
            schema.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
                .split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { st.executeUpdate(it) }
        }
    }

    fun dailyUserDao() = DailyUserDao(this)
    fun stockUseDao() = StockUseDao(this)
    fun moPulPriceListDao() = MoPulPriceListDao(this)
    fun returDao() = ReturDao(this)

    /** Runs [sql] with [args] bound in order and maps every row. */
    @Synchronized
    fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
        connection.prepareStatement(sql).use { st ->
            bind(st, args)
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
        }

    /** One page (from 1) of [table]'s rows matching [where] with [args], newest tanggal first, and their count. */
    @Synchronized
    fun <T> page(table: String, where: String, args: Array<Any?>, page: Int, pageSize: Int, map: (ResultSet) -> T): PageResult<T> {
        val count = query("SELECT COUNT(*) FROM $table WHERE $where", *args) { it.getInt(1) }.first()
        val items = query("SELECT * FROM $table WHERE $where ORDER BY tanggal DESC LIMIT ? OFFSET ?", *args, pageSize, (page - 1) * pageSize, map = map)
        return PageResult(items, count)
    }

    /** Runs an insert, update or delete with [args] bound in order; returns the changed row count. */
    @Synchronized
    fun update(sql: String, vararg args: Any?): Int =
        connection.prepareStatement(sql).use { st ->
            bind(st, args)
            st.executeUpdate()
        }

    /** Runs [block] in one transaction: all its writes are kept, or none when it throws. */
    @Synchronized
    fun <T> transaction(block: () -> T): T {
        connection.autoCommit = false
        try {
            return block().also { connection.commit() }
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    private fun bind(st: PreparedStatement, args: Array<out Any?>) {
        args.forEachIndexed { i, v -> st.setObject(i + 1, if (v is Boolean) (if (v) 1 else 0) else v) }
    }

    override fun close() = connection.close()
}

/** Nullable column readers: SQL NULL stays null. */
fun ResultSet.str(col: String): String? = getString(col)
fun ResultSet.dbl(col: String): Double? = getDouble(col).takeUnless { wasNull() }
fun ResultSet.int(col: String): Int? = getInt(col).takeUnless { wasNull() }
fun ResultSet.long(col: String): Long? = getLong(col).takeUnless { wasNull() }
