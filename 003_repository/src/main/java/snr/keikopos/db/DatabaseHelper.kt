package snr.keikopos.db

/** The program's one database, opened once at start (open) and read through [database]. */
object DatabaseHelper {
    lateinit var database: KeikoDatabase
        private set

    fun open(path: String): KeikoDatabase = KeikoDatabase(path).also { database = it }
}
