package snr.keikopos.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object DateTimeUtils {
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Now, as stored in the database: "yyyy-MM-dd HH:mm:ss". */
    fun getCurrentDateTimeString(): String = LocalDateTime.now().format(format)
}
