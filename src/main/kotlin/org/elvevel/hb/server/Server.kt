/*
 * Builds the Ktor module that serves the app: it installs JSON content negotiation, trailing-slash
 * tolerance, authentication tied to the admin password and WebSockets, then wires the routes. The
 * app's JSON settings are shared by HTTP bodies and WebSocket frames. Routes fall into an open
 * group, an "admin" group and a "habitrack" group.
 */
package org.elvevel.hb.server

import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlin.time.Clock
import org.elvevel.hb.HBApp
import org.elvevel.hb.HBRootCommand
import org.elvevel.hb.JsonLog
import org.elvevel.hb.log
import org.elvevel.krch.KContext

const val DEFAULT_BIND_ADDRESS = "localhost"

const val DEFAULT_PORT = 8567

fun Application.hbModule(context: KContext) {
    val app = context.extension<HBApp>()

    // The cast throws if the context's root command is not an HBRootCommand.
    val rootCommand = context.rootCommand as HBRootCommand

    install(ContentNegotiation) {
        json(app.json)
    }

    install(IgnoreTrailingSlash)

    // The optional hook runs after content negotiation and trailing-slash handling are installed,
    // but before authentication and WebSockets.
    app.configureApplication?.invoke(this)

    install(Authentication) {
        configureAuthentication(rootCommand.adminPassword)
    }

    install(WebSockets) {
        contentConverter = KotlinxWebsocketSerializationConverter(app.json)
        // Caps frames at 1,048,576 bytes (1 MiB).
        maxFrameSize = 1024 * 1024L
    }



    routing {
        get("/test") {
            call.respond("Hello world at ${Clock.System.now()}!\n")
        }

        authenticate("admin") {
            get("/test2") {
                call.respond("Authenticated Hello world at ${Clock.System.now()}!\n")
            }

            post("/shutdown") {
                call.respondText("Bye bye!\n")
                // The flag is cleared only after the reply is written, so the caller still gets
                // its response.
                context.running = false
            }
        }

        authenticate("habitrack") {
            webSocketHandler(context, "/ws")
            watchDataHandler(context,"/watch")

            post("/upload") {
                log.trace { "/upload post" }
                // Decodes the whole body as a JSON array with the app's settings, so a malformed
                // body fails before anything is inserted.
                val entries = call.receive<List<JsonLog>>()
                log.trace { "/upload $entries" }
                app.hbDatabase.insertLogs(entries)
                call.respond("Thanks!")
            }

            post("/insert/{subject}", InsertHandler(app))
        }

        // These node routes sit outside both authenticate blocks, so they need no credentials.
        route("/node/{node}") {
            get(NodeHandler(app))
            get(Regex("/today/?$"), NodeTodayHandler(app))
        }
    }
}
