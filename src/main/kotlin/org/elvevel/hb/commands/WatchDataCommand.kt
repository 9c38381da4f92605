/*
 * Defines a command that looks up the peer named by `--peer` in the local database and requires it
 * to be enabled. It then opens a websocket to that peer's `/watch` endpoint and logs each
 * deserialized message. Any error is caught and returned as a value, so the session's end reason
 * is only logged, never rethrown.
 */
package org.elvevel.hb.commands

import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.ws
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.elvevel.hb.HBApp
import org.elvevel.hb.Peer
import org.elvevel.hb.log
import org.elvevel.hb.server.Message
import org.elvevel.krch.KContext

fun KContext.watchDataCommand(name: String) = object: KContext.KCommand(name) {
  val peerName by option("--peer").required()

  override fun run() {
    log.info { "${this::class.simpleName}::run() peer:${peerName}" }
    val app = kContext.extension<HBApp>()

    val db = app.hbDatabase
    // A missing peer here, or a disabled one at the `check`, throws `IllegalStateException` before
    // any connection is attempted.
    val peer: Peer = db.peerGetByName(peerName).executeAsOneOrNull() ?: error("Peer $peerName not found")
    log.trace { "found peer: ${peer.asString()}" }
    check(peer.flags.enabled) { "Peer $peerName is not enabled" }

    val serverURL = peer.url.replaceFirst("http", "ws") + "/watch"
    log.info { "connecting to $serverURL" }

    // `e` is null when the websocket block returns normally, otherwise the caught Throwable.
    val e = runBlocking {
      try {
        val client = app.createHttpClient()
        // Sends `peer.localID` as `fromID`, and adds a Bearer header only when a password is set.
        client.ws(
          urlString = serverURL, request = {
            parameter("fromID", peer.localID)
            peer.password?.let { header(HttpHeaders.Authorization, "Bearer $it") }
          }) {
          while (isActive) {
            log.trace { "reading message .." }
            val message = receiveDeserialized<Message>()
            log.info { "received: $message" }
          }
        }
       null
      }  catch (e:Throwable) {
        e
      }
    }
    log.info { "session finished because:${e?.message}" }
  }
}
