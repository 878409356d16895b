/*
 * Starts the Ktor server on Netty with port, host and data folder taken from system properties,
 * then environment variables, then defaults. It routes stock-use head DELETE and POST requests,
 * keyed by client e-mail, to handlers that share one RegistryService. module takes the registry as
 * a parameter, so tests can mount the same routes over a temporary folder.
 */
package snr.keikopos.server

import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.delete
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File

/** A setting: system property [property], else environment variable [env], else [default]. */
private fun setting(property: String, env: String, default: String) =
    System.getProperty(property) ?: System.getenv(env) ?: default

fun main() {
    // toInt throws NumberFormatException for a non-numeric port, which stops startup.
    val port = setting("keikopos.port", "KEIKOPOS_PORT", "8080").toInt()
    // The default host accepts connections only from the same machine.
    val host = setting("keikopos.host", "KEIKOPOS_HOST", "127.0.0.1")
    val dataDir = File(setting("keikopos.data", "KEIKOPOS_DATA", "data"))
    println("KeikoPOS server on $host:$port, tenants in ${dataDir.absolutePath}")
    // wait = true blocks main until the server stops.
    embeddedServer(Netty, port = port, host = host) { module(RegistryService(dataDir)) }.start(wait = true)
}

fun Application.module(registry: RegistryService) {
    routing {
        delete("/{email}/stockuse/head/{id}", StockUseHeadDeleteHandler(registry))
        post("/{email}/stockuse/head/{id}", StockUseHeadPostHandler(registry))
    }
}
