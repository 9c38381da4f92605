/*
 * Builds an HTTP client for a peer, adding a bearer token when the peer has a password, then hands
 * the websocket connection and caller's block to the context's runInBackground and returns the
 * client.
 */
package org.elvevel.hb.commands

import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.ws
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import org.elvevel.hb.HBApp
import org.elvevel.hb.Peer
import org.elvevel.hb.log
import org.elvevel.krch.KContext

fun wsClientSession(
	context: KContext,
	peer: Peer,
	request: HttpRequestBuilder.() -> Unit = {},
	block: suspend DefaultClientWebSocketSession.() -> Unit
): HttpClient {
	log.info { "wsClientSession() " }
	val app = context.extension<HBApp>()
	val serverURL = peer.wsUrl
	log.info { "connecting to $serverURL" }

	val client = app.createHttpClient {
		// With a null password no DefaultRequest plugin is installed, so requests carry no
		// Authorization header.
		peer.password?.let { password ->
			install(DefaultRequest) {
				header(HttpHeaders.Authorization, "Bearer $password")
			}
		}
	}

	context.runInBackground {
		// The request builder customizes the handshake, and the block then runs on the opened
		// session.
		client.ws(
			serverURL,
			request,
			block
		)
	}
	return client
}
