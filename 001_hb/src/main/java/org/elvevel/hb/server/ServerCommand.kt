package org.elvevel.hb.server

import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.OptionTransformContext
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.server.application.Application
import kotlinx.coroutines.CoroutineScope
import org.elvevel.hb.HBApp
import org.elvevel.hb.HBRootCommand
import org.elvevel.krch.KContext

fun KContext.serverCommand2(name: String) = ServerCommandServerCommand2Closure(name, this)

// The server's Ktor module
internal class ServerCommandServerCommand2RunClosure1x3x3(private val receiver: KContext) : (Application) -> Unit {
  override fun invoke(application: Application) = application.hbModule(receiver)
}

// Asks the server at bind-address:port to shut down, with the admin password as its token
internal class ServerCommandServerCommand2RunClosure1x2(
  private val app: HBApp,
  private val command: ServerCommandServerCommand2Closure,
  private val rootCommand: HBRootCommand,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    app.createHttpClient().use { client ->
      val reply = client.post("http://${command.bindAddress}:${command.port}/shutdown") {
        bearerAuth(rootCommand.adminPassword)
      }
      check(reply.status.isSuccess()) { "the server refused the shutdown: ${reply.status}" }
      command.echo(reply.bodyAsText().trimEnd())
    }
  }
}

// --version prints the command's version and exits
internal class ServerCommandServerCommand2SpecialInlinedVersionOptionDefaultClosure1x1(
  private val version: String,
  private val command: CliktCommand,
) : (OptionTransformContext) -> Unit {
  override fun invoke(context: OptionTransformContext) = throw PrintMessage("${command.commandName} version $version")
}
