package snr.keikopos.shared.repository

/** Rows uploaded and retrieved by the sync calls, counted per table name. */
object SyncTracker {
    val uploaded = mutableMapOf<String, Int>()
    val retrieved = mutableMapOf<String, Int>()

    @Synchronized
    fun addUploaded(name: String, count: Int) {
        uploaded.merge(name, count, Int::plus)
    }

    @Synchronized
    fun addRetrieved(name: String, count: Int) {
        retrieved.merge(name, count, Int::plus)
    }
}
