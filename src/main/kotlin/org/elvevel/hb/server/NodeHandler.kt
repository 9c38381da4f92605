/*
 * Route handler that reads the node parameter and returns matching log rows from the database,
 * each mapped through jsonLog.
 */
package org.elvevel.hb.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.elvevel.hb.HBApp
import org.elvevel.hb.jsonLog
import org.elvevel.hb.log

// Responds with all log entries, or only those of the requested node.
internal class NodeHandler(private val app: HBApp) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val node = call.parameters["node"]
        log.trace { "node: $node" }
        // The literal "all" is checked first, so it works as a keyword rather than a node name.
        if (node == "all") {
            call.respond(app.hbDatabase.logEntries().executeAsList().map { it.jsonLog })
            return
        }
        // Any other value filters by node; the non-null assertion throws when the parameter is
        // absent.
        call.respond(app.hbDatabase.logEntriesByNode(node!!).executeAsList().map { it.jsonLog })
    }
}
