package snr.keikopos.server

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import snr.keikopos.db.KeikoDatabase

/** The data folder is the registry: a client e-mail is registered when `<dataDir>/<email>.db` exists. */
class RegistryService(private val dataDir: File) {
    private val open = ConcurrentHashMap<String, KeikoDatabase>()

    fun getTenantDb(email: String): KeikoDatabase? {
        val file = File(dataDir, "$email.db")
        if (file.parentFile != dataDir || !file.isFile) return null
        return open.computeIfAbsent(email) { KeikoDatabase(file.path) }
    }
}
