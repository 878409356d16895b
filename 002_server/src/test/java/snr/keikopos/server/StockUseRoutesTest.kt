/*
 * Tests the stock-use head routes through Ktor's testApplication. A tenant database named after
 * the e-mail is created in a temp folder, and the routes are called. The head's isDeleted flag is
 * then read through the same registry's database.
 */
package snr.keikopos.server

import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockUseHeadEntity

class StockUseRoutesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `DELETE marks the head deleted and POST restores it`() = testApplication {
        // The seeding connection is closed here. The file now exists, so getTenantDb accepts the
        // e-mail and opens its own connection.
        KeikoDatabase(File(dir, "shop@example.com.db").path).use { it.stockUseDao().upsertHead(StockUseHeadEntity("SU1")) }
        val registry = RegistryService(dir)
        application { module(registry) }
        // computeIfAbsent caches the database, so this DAO reads through the same KeikoDatabase
        // the handlers write to.
        val heads = registry.getTenantDb("shop@example.com")!!.stockUseDao()

        // DELETE sets isDeleted to 1, and POST on the same path sets it back to 0.
        assertEquals(HttpStatusCode.OK, client.delete("/shop@example.com/stockuse/head/SU1").status)
        assertEquals(1, heads.selectHeadById("SU1")!!.isDeleted)
        assertEquals(HttpStatusCode.OK, client.post("/shop@example.com/stockuse/head/SU1").status)
        assertEquals(0, heads.selectHeadById("SU1")!!.isDeleted)
    }

    @Test
    fun `an unknown e-mail answers 404`() = testApplication {
        application { module(RegistryService(dir)) }
        // No .db file exists for this e-mail, so getTenantDb returns null and both routes answer
        // 404.
        assertEquals(HttpStatusCode.NotFound, client.delete("/nobody@example.com/stockuse/head/SU1").status)
        assertEquals(HttpStatusCode.NotFound, client.post("/nobody@example.com/stockuse/head/SU1").status)
    }
}
