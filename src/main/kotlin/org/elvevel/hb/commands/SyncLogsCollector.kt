/*
 * Pushes each batch of log entries over the WebSocket session and requires an OK reply for it. It
 * then advances the shared lastID and saves it as the peer's localID in the database. Empty
 * batches are skipped without any exchange.
 */
package org.elvevel.hb.commands

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference
import org.elvevel.hb.HBDatabase
import org.elvevel.hb.Log
import org.elvevel.hb.Peer
import org.elvevel.hb.log
import org.elvevel.hb.server.Message

internal class SyncLogsCollector(
        private val wsClientSession: DefaultClientWebSocketSession,
        private val lastID: AtomicReference<Long?>,
        private val db: HBDatabase,
        private val peer: Peer
) : FlowCollector<List<Log>> {

    override suspend fun emit(logs: List<Log>) {
        log.debug { "sending ${logs.size} logs from ${lastID.get()}" }
        // This follows the debug line, so an empty batch is still logged with size 0. No message
        // is sent and no state changes.
        if (logs.isEmpty()) return
        wsClientSession.sendSerialized<Message>(Message.LogEntries(logs))
        wsClientSession.receiveDeserialized<Message>().let {
            // A non-OK reply aborts with IllegalStateException before lastID or the peer record is
            // touched.
            if (it != Message.OK) throw IllegalStateException("expecting OK not $it")
        }
        // The cursor moves to the batch's last id; for ids 5 through 9, both lastID and
        // peer.localID become 9.
        lastID.set(logs.last().id)
        db.peerUpdate(peer.copy(localID = lastID.get()!!))
    }

}
