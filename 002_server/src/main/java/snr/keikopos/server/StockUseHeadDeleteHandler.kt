/*
 * Marks one stock-use head in a client's tenant database as deleted by rewriting it with isDeleted
 * set to 1. The database is looked up by the email path parameter, and an unknown email gets
 * NotFound.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class StockUseHeadDeleteHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(context: RoutingContext) {
        val clientEmail = context.call.parameters["email"]!!
        val stockUseHeadCode = context.call.parameters["id"]!!

        val tenantDb = registryService.getTenantDb(clientEmail) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        // Soft delete: tandai head sebagai terhapus, bukan menghapus barisnya.
        tenantDb.stockUseDao().selectHeadById(stockUseHeadCode)?.let { head ->
            tenantDb.stockUseDao().upsertHead(head.copy(isDeleted = 1))
        }

        // OK is sent even when no head matches the id, so repeating the delete gives the same
        // reply.
        context.call.respond(HttpStatusCode.OK)
    }
}
