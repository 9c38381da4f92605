/*
 * Registers a WebSocket route that reads deserialized Message values in a loop while the session's
 * coroutine is active. Each Sync message is passed with the app database to serverSyncHandler, and
 * any other message closes the session with a protocol-error reason. An exception thrown while
 * receiving or handling ends the loop and is caught by runCatching.
 */
package org.elvevel.hb.server

import io.ktor.server.routing.Route
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.isActive
import org.elvevel.hb.HBApp
import org.elvevel.hb.commands.serverSyncHandler
import org.elvevel.hb.log
import org.elvevel.krch.KContext

fun Route.webSocketHandler(context: KContext, path: String) {
  webSocket(path) {
    val db = context.extension<HBApp>().hbDatabase
    log.debug { "webSocket session started" }
    val error = runCatching {
      while (isActive) {
        val msg = receiveDeserialized<Message>()
        log.info { "received: $msg" }
        when (msg) {
          is Message.Sync -> serverSyncHandler(msg, db)

          else -> {
            log.error { "unhandled message: $msg" }
            close(
              CloseReason(
                code = CloseReason.Codes.PROTOCOL_ERROR,
                message = "Unexpected message: $msg"
              )
            )
          }
        }
      }
    }
    // error is a Result, so exceptionOrNull gives null when the loop ended without throwing, and
    // the logged reason is then null.
    log.debug { "webSocketSession finished reason:${error.exceptionOrNull()?.message}" }
  }
}
