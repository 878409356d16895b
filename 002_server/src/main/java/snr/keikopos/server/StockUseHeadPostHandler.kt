/*
 * Undoes the delete handler for a stock-use head: it finds the client's tenant database by email
 * and rewrites the head with isDeleted set back to 0.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class StockUseHeadPostHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(context: RoutingContext) {
        val clientEmail = context.call.parameters["email"]!!
        val id = context.call.parameters["id"]!!

        val tenantDb = registryService.getTenantDb(clientEmail) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        // Pulihkan head yang sebelumnya ditandai terhapus.
        tenantDb.stockUseDao().selectHeadById(id)?.let { head ->
            tenantDb.stockUseDao().upsertHead(head.copy(isDeleted = 0))
        }

        // OK is sent whether or not a head with this id existed, so the caller cannot tell a
        // restore from a no-op.
        context.call.respond(HttpStatusCode.OK)
    }
}
