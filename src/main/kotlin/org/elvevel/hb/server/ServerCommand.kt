/*
 * Runs the HTTP server as a CLI command, or with --shutdown asks a running server to stop. run
 * launches an embedded Ktor server, with ServerModule installed, in the context's background scope
 * and returns at once. The background job stays active while the server runs. close is meant for
 * when the context stops running, and it stops that server after a short delay. ShutdownRequest
 * posts to /shutdown with the admin password as a bearer token and fails the command when refused.
 * PrintVersion backs the eager --version option.
 */
package org.elvevel.hb.server

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.parameters.options.OptionTransformContext
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.eagerOption
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.server.application.Application
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.elvevel.hb.HBApp
import org.elvevel.hb.HBRootCommand
import org.elvevel.hb.log
import org.elvevel.krch.KContext

fun KContext.serverCommand(name: String) = ServerCommand(name, this)

class ServerCommand(name: String, val receiver: KContext) : KContext.KCommand(name), AutoCloseable {

  val bindAddress by option().default(DEFAULT_BIND_ADDRESS)
  val port by option().int().default(DEFAULT_PORT)
  val shutdown by option().flag()

  // Set only inside the background job, so close checks isInitialized before touching it.
  private lateinit var server: EmbeddedServer<ApplicationEngine, ApplicationEngine.Configuration>

  init {
    // The option is eager, so --version prints and exits before other options are checked. This is
    // why server --version works with no node options.
    eagerOption(
      setOf("--version"),
      "Show the version and exit",
      action = PrintVersion("0.0.1", this)
    )
  }

  override fun run() {
    log.info { "shutdown: $shutdown" }
    val app = kContext.extension<HBApp>()
    val rootCommand = kContext.rootCommand as HBRootCommand

    if (shutdown) {
      // Blocks until the reply arrives. A refused shutdown throws IllegalStateException from
      // check, so the command fails with that message and exit code 1.
      runBlocking(block = ShutdownRequest(app, this, rootCommand))
      return
    }

    receiver.runInBackground {
      log.info {
        "bindAddress:$bindAddress port:$port nodeID: ${rootCommand.nodeID}"
      }

      // read outside the connector builder, whose own port would shadow it
      val serverPort = port
      server = embeddedServer(
        factory = app.serverEngine,
        configure = {
          connectors.add(EngineConnectorBuilder().apply {
            host = bindAddress
            port = serverPort
          })
          connectionGroupSize = 2
          workerGroupSize = 5
          callGroupSize = 10
          shutdownGracePeriod = 1000
          shutdownTimeout = 1000
          app.configureServer(this)
        },
        module = ServerModule(receiver)
      )
      // With wait = true this coroutine suspends until the server stops, which keeps the
      // background job active.
      server.startSuspend(wait = true)
    }
    // Logged right after the launch, not when the server ends.
    log.warn { "${this::class}::run() finished" }
  }

  override fun close() {
    log.info { "$commandName::onStop()" }
    if (::server.isInitialized) {
      // The stop also runs in the background, so close returns without waiting for the server.
      receiver.runInBackground {
        log.debug { "calling server.stop.." }
        // the call that asked for the stop (POST /shutdown) sends its reply first
        delay(500)
        server.stop()
        log.debug { "server.stop done" }
      }
    }
  }
}

// The server's Ktor module
internal class ServerModule(private val receiver: KContext) : (Application) -> Unit {
  /**
   * Hands hbModule the same context the command runs on.
   */
  override fun invoke(application: Application) = application.hbModule(receiver)
}

// Asks the server at bind-address:port to shut down, with the admin password as its token
internal class ShutdownRequest(
  private val app: HBApp,
  private val command: ServerCommand,
  private val rootCommand: HBRootCommand,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // use closes the client after the single request, even when check throws.
    app.createHttpClient().use { client ->
      val reply = client.post("http://${command.bindAddress}:${command.port}/shutdown") {
        bearerAuth(rootCommand.adminPassword)
      }
      check(reply.status.isSuccess()) { "the server refused the shutdown: ${reply.status}" }
      // Prints the server's reply, such as Bye bye!, without its trailing newline.
      command.echo(reply.bodyAsText().trimEnd())
    }
  }
}

// --version prints the command's version and exits
internal class PrintVersion(
  private val version: String,
  private val command: CliktCommand,
) : (OptionTransformContext) -> Unit {
  /**
   * Throwing PrintMessage makes Clikt print the text and exit normally, for example server version
   * 0.0.1.
   */
  override fun invoke(context: OptionTransformContext) = throw PrintMessage("${command.commandName} version $version")
}
