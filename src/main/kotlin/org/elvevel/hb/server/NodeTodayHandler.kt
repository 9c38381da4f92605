package org.elvevel.hb.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.elvevel.hb.HBApp
import org.elvevel.hb.jsonLog
import org.elvevel.hb.log

// Responds with today's log entries of the requested node, or of all nodes.
internal class NodeTodayHandler(private val app: HBApp) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val node = call.parameters["node"]
        log.trace { "node: $node" }
        // Filters today's entries in memory. "all" keeps every node, including entries with a null
        // node.
        call.respond(app.hbDatabase.today().executeAsList().filter { node == "all" || it.node == node }.map { it.jsonLog })
    }
}
