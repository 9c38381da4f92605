package org.elvevel.hb.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.elvevel.hb.HBApp
import org.elvevel.hb.jsonLog
import org.elvevel.hb.log

// Responds with today's log entries.
internal class ServerHbModuleClosure4x4x2(private val app: HBApp) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val node = call.parameters["node"]
        log.trace { "node: $node" }
        call.respond(app.hbDatabase.today().executeAsList().map { it.jsonLog })
    }
}
