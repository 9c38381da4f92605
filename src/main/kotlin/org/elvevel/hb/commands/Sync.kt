/*
 * Syncs log entries with a peer over a websocket. The client finds the named peer, sends Sync, and
 * then sends its log entries in batches. On the server side, each batch is inserted into the
 * database and acknowledged with OK. In once mode the client sends a single snapshot of entries
 * and closes the session. Otherwise it follows the latest log ID and keeps sending newer entries,
 * with the collectors and filters sharing one lastID reference. The command stores the returned
 * client so that close() can shut it down.
 */
package org.elvevel.hb.commands

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.isActive
import org.elvevel.hb.HBApp
import org.elvevel.hb.HBDatabase
import org.elvevel.hb.jsonLog
import org.elvevel.hb.log
import org.elvevel.hb.server.Message
import org.elvevel.krch.KContext

suspend fun DefaultWebSocketServerSession.serverSyncHandler(initialMessage: Message.Sync, db: HBDatabase) {
  log.info {
    "serverSyncHandler: $initialMessage"
  }

  // Each loop iteration handles one batch. Any message other than LogEntries fails the check and
  // throws, which ends the handler.
  while (isActive) {
    val message: Message = receiveDeserialized<Message>()
    log.debug {
      "message: $message"
    }
    check(message is Message.LogEntries) {
      "Expecting LogEntries not a ${message::class}"
    }
    db.insertLogs(message.logs.map { it.jsonLog })
    // OK is sent only after insertLogs returns, so the acknowledgement follows the stored batch.
    sendSerialized<Message>(Message.OK)
  }
}

fun clientSyncToPeer(
  context: KContext,
  peerName: String,
  once:Boolean = false,
  maxListSize: Int = 10,
  pollForChangesDuration: Duration = Duration.ZERO
):HttpClient {
  log.info {
    "clientSyncToPeer(): peer:$peerName once:$once"
  }
  val app = context.extension<HBApp>()
  // The peer is looked up before any connection is made. An unknown name raises an error, and no
  // session is opened.
  val peer = app.hbDatabase.peerGetByName(peerName).executeAsOneOrNull() ?: error("Peer $peerName not found")
  return wsClientSession(context,peer) {
    sendSerialized<Message>(Message.Sync)

    val db = app.hbDatabase

    // The peer's localID is the starting point for the sync. This one reference is passed to every
    // collector and filter below.
    val lastID = AtomicReference<Long?>(peer.localID)

    if (once) {
      // take(1) keeps only the first query result, so once mode never waits for later changes.
      // Those rows are sent in chunks of 10.
      db.queries.logEntriesById(lastID.get()!!).asFlow().mapToList(currentCoroutineContext())
        .take(1)
        .flatMapMerge {
          it.chunked(10).asFlow()
        }.collect(SyncLogsCollector(this, lastID, db, peer))

      close(CloseReason(CloseReason.Codes.NORMAL, "Finished sync"))
    } else {
      NewerLogsFilter(db.latestLogID(pollForChangesDuration), lastID)
        .flatMapConcat(transform = NewerLogsInChunks(db, lastID, maxListSize))
        .collect(AlwaysSyncLogsCollector(this, lastID, db, peer))
    }
  }
}


fun KContext.syncCommand(name: String): KContext.KCommand = object : KContext.KCommand(name), AutoCloseable {

  val peerName: String by option("--peer").required()
  val once: Boolean by option().flag()
  private var httpClient:HttpClient? = null

  override fun run() {
    // The client is stored so that close() can shut it. This command fixes the change-polling
    // duration at 5 seconds.
    httpClient = clientSyncToPeer(this@syncCommand, peerName, once, pollForChangesDuration = 5.seconds)
  }

  override fun close() {
    log.info {
      "${commandName}::close() client:$httpClient"
    }
    httpClient?.close()
  }

}
