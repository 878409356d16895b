package snr.keikopos.shared.repository

import java.io.File
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase

/**
 * The daily user totals of two cashiers: modal/setoran posted, a few sales and purchases of the day,
 * the day recalculated from them, then uploaded to and downloaded from a second repository over
 * another file (standing in for the server). Both files are made fresh in the temp folder.
 */
fun main() = runBlocking {
    val dir = File(System.getProperty("java.io.tmpdir"))
    val (tillFile, serverFile) = listOf("keikopos-example.db", "keikopos-example-server.db").map { File(dir, it) }
    tillFile.delete(); serverFile.delete()
    val till = KeikoDatabase(tillFile.path)
    val server = KeikoDatabase(serverFile.path)
    val day = "2025-01-15"

    val local = LocalDailyUserRepository(till.dailyUserDao())
    local.postDailyUser("du-ani", day, "ani", modal = 100.0, setoran = 410.0)
    local.postDailyUser("du-budi", day, "budi", modal = 50.0, setoran = null)
    local.postDailyUser("du-budi", day, "budi", modal = null, setoran = 120.0) // modal 50 kept

    val sale = "INSERT INTO jual_head (id, noTrx, tanggal, total, tunai, nonTunai, change, userId) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
    till.update(sale, "j1", "J001", "$day 09:10:00", 500.0, 500.0, 0.0, 0.0, "ani")
    till.update(sale, "j2", "J002", "$day 10:30:00", 300.0, 0.0, 250.0, 50.0, "ani")
    till.update(sale, "j3", "J003", "$day 11:00:00", 80.0, 80.0, 0.0, 0.0, "budi")
    val purchase = "INSERT INTO beli_head (id, noTrx, tanggal, total, discount, discAkhir, tunai, nonTunai, userId) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
    till.update(purchase, "b1", "B001", "$day 13:00:00", 220.0, 10.0, 10.0, 200.0, 0.0, "ani")

    println("== $day recalculated (till: $tillFile)")
    local.getDailyUsers(day, calculate = true).forEach {
        println("${it.userId}: modal=${it.modal} jual=${it.jual} jualTunai=${it.jualTunai} jualNonTunai=${it.jualNonTunai} " +
            "jualKredit=${it.jualKredit} beli=${it.beli} beliTunai=${it.beliTunai} " +
            "totalTunai=${it.tunai} totalNonTunai=${it.nonTunai} setoran=${it.setoran} selisih=${it.selisih}")
    }

    val remote = LocalDailyUserRepository(server.dailyUserDao())
    val synced = LocalDailyUserRepository(till.dailyUserDao(), remoteSource = remote)
    synced.uploadUnsynced()
    remote.postDailyUser("du-citra", day, "citra", modal = 75.0, setoran = null) // another till's upload
    synced.downloadDelta()
    println("== synced with $serverFile: uploaded ${SyncTracker.uploaded}, retrieved ${SyncTracker.retrieved}")
    println("till now holds: " + local.getDailyUsers(day, calculate = true).joinToString { "${it.userId} v${it.version} selisih=${it.selisih}" })
    till.close()
    server.close()
}
