/*
 * Streams log entries over a websocket: each newer id from latestLogID triggers one query for
 * entries past lastID, whose results are sent in batches of 10 as LogEntries messages.
 */
package org.elvevel.hb.server

import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.asFlow
import io.ktor.server.routing.Route
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.take
import org.elvevel.hb.HBApp
import org.elvevel.hb.log
import org.elvevel.krch.KContext

fun Route.watchDataHandler(context: KContext, path: String) {
  val app = context.extension<HBApp>()
  webSocket(path) {
    // lastID is -1 when fromID is absent; the filter, query and collector all read it, so each
    // query starts after the last batch sent.
    var lastID = call.request.queryParameters["fromID"]?.toLong() ?: -1
    val db = app.hbDatabase
    log.debug { "watchDataHandler session started on thread:${context.env.threadName()} fromID: $lastID" }
    // Whenever a newer log id shows up, send the entries after lastID in batches of 10
    db.latestLogID(5.seconds).filter { it > lastID }.flatMapConcat {
      // take(1) keeps a single query result, and flatMapConcat sends it fully before the next id;
      // for example, 25 entries go out as 10, 10, 5.
      db.queries.logEntriesById(lastID).asFlow().mapToList(currentCoroutineContext()).take(1)
        .flatMapMerge { it.chunked(10).asFlow() }
    }.collect {
      log.debug { "sending ${it.size} logs from $lastID" }
      sendSerialized<Message>(Message.LogEntries(it))
      lastID = it.last().id
    }
  }
}
