package snr.keikopos.data

import java.io.File
import java.util.Properties
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity

/**
 * The session's settings, kept as a plain properties file (by default keikopos.properties in the
 * working directory). A key missing from the file gives its default; the keys are the member names.
 * Members with a setter save the file at once.
 */
class SessionManager(
    val file: File = File(System.getProperty("user.dir"), DEFAULT_FILE_NAME)
) {
    private val props = Properties()

    init {
        if (file.exists()) file.reader(Charsets.UTF_8).use { props.load(it) }
    }

    private fun text(key: String): String? = props.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
    private fun flag(key: String, default: Boolean) = text(key)?.toBooleanStrictOrNull() ?: default

    private fun set(key: String, value: String?) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        file.absoluteFile.parentFile?.mkdirs()
        file.writer(Charsets.UTF_8).use { props.store(it, "KeikoPOS settings") }
    }

    // Account (subscription) of this installation.
    val muEmail: String? get() = text("muEmail")
    var muType: String?
        get() = text("muType")
        set(value) = set("muType", value)
    val muExpired: String? get() = text("muExpired")

    // Session user: userId and userName as in the users table; id prefixes this terminal's row ids.
    val userId: String? get() = text("userId") ?: "admin"
    val userName: String? get() = text("userName") ?: "Admin"
    val id: String? get() = text("id")

    val lokasi: String get() = text("lokasi") ?: "TK"

    // Sale entry toggles and panel states.
    val autoQty: Boolean get() = flag("autoQty", true)
    val autoDisc: Boolean get() = flag("autoDisc", false)
    val manualPrice: Boolean get() = flag("manualPrice", false)
    val isCustomerInfoExpanded: Boolean get() = flag("isCustomerInfoExpanded", true)
    val isPpobExpanded: Boolean get() = flag("isPpobExpanded", false)
    val showHistoryCancel: Boolean get() = flag("showHistoryCancel", false)

    // Company profile, printed on receipts.
    var storeName: String
        get() = text("storeName") ?: "KeikoPOS"
        set(value) = set("storeName", value)
    var storeAddress: String
        get() = text("storeAddress") ?: ""
        set(value) = set("storeAddress", value)
    var storePhone: String
        get() = text("storePhone") ?: ""
        set(value) = set("storePhone", value)
    var storeNpwp: String
        get() = text("storeNpwp") ?: ""
        set(value) = set("storeNpwp", value)

    /** Paper width: "58mm" (32 columns) or "80mm" (48 columns). */
    val printerFormat: String get() = text("printerFormat") ?: "58mm"

    /** The printer's port; on machines without a printer, a plain file. Relative paths are taken from the settings file's folder. */
    val printerPort: File
        get() = File(text("printerPort") ?: "printer-port.txt").let {
            if (it.isAbsolute) it else File(file.absoluteFile.parentFile, it.path)
        }

    /** Whether a cash drawer hangs on the printer and opens after a cash payment. */
    val cashDrawer: Boolean get() = flag("cashDrawer", false)

    /** Sale amount per customer point; 0 or less earns none. */
    val pointKonversi: Double get() = text("pointKonversi")?.toDoubleOrNull() ?: 0.0

    /** Rights of the session user's level (users.userId = userId, then hak_akses of users.level); null when not found. */
    val currentHakAkses: HakAksesEntity?
        get() {
            val user = userId ?: return null
            return DatabaseHelper.database.query(
                "SELECT h.level, h.akses FROM users u JOIN hak_akses h ON h.level = u.level " +
                    "WHERE u.userId = ? AND COALESCE(u.isDeleted, 0) = 0 LIMIT 1",
                user
            ) { HakAksesEntity(it.getString("level"), it.getString("akses")) }.firstOrNull()
        }

    companion object {
        const val DEFAULT_FILE_NAME = "keikopos.properties"
    }
}
