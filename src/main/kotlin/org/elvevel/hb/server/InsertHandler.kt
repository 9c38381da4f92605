/*
 * Route handler that writes the subject's log rows, tagged with this node's ID, in one database
 * transaction, then replies in plain text.
 */
package org.elvevel.hb.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.elvevel.hb.HBApp
import org.elvevel.hb.LogType
import org.elvevel.hb.rootCommand
import org.elvevel.hb.log

// Inserts `count` log entries (default 1) for the given subject in one transaction.
internal class InsertHandler(private val app: HBApp) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val subject = call.parameters["subject"]!!
        val count = call.parameters["count"]?.toLong() ?: 1L
        log.trace { "insert: subject:<$subject> count:$count" }
        app.hbDatabase.queries.transaction {
            // A count of zero or less gives an empty range, so nothing is written, yet the reply
            // still reports that count.
            for (x in 1..count)
                // Upper-casing lets lowercase subjects match LogType names; an unknown name makes
                // valueOf throw.
                app.hbDatabase.insertLog(LogType.valueOf(subject.uppercase()), app.rootCommand.nodeID)
        }
        call.respond("inserted $subject count:$count\n")
    }
}
