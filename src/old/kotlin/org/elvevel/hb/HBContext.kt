/*
 * Supplies the shared runtime context for HB on top of KrchContext. It holds a lazily built Json
 * instance that feeds both the HTTP client's content negotiation and its WebSocket converter, a
 * lazily opened database, and a root command whose options locate the database file. Platform
 * subclasses supply the dispatcher, server engine, client factory and driver provider. Setting
 * running to false fires a chain of stop handlers that ends with the onStop of each registered
 * Command.
 */
package org.elvevel.hb

import app.cash.sqldelight.db.SqlDriver
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.ApplicationEngineFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.serializersModuleOf
import org.elvevel.hb.server.LogSerializer
import org.elvevel.krch.KrchContext

abstract class HBContext(scope: CoroutineScope) :
  KrchContext<HBContext.HBRootCommand>(
    scope = scope,
    description = "HB",
    baseName = "hb",
    rcDirName = ".habitrack",
    rcFileName = "hb.properties"
  ) {

  abstract val ioDispatcher : CoroutineDispatcher

  abstract val serverEngine : ApplicationEngineFactory<ApplicationEngine,ApplicationEngine.Configuration>

  /**
   * The json property is built from this block on its first access, so any override must be in
   * place before that access.
   */
  open val configureJson : JsonBuilder.() -> Unit = {
    classDiscriminator = "type"
    prettyPrint = false
    serializersModule = serializersModuleOf(Log::class, LogSerializer)
  }

  val json by lazy {
    Json(builderAction = configureJson)
  }

  open val configureApplication : (Application.() -> Unit)? = null

  internal abstract fun internalCreateHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient

  open val configureHttpClient : HttpClientConfig<*>.() -> Unit = {
    install(ContentNegotiation) {
      // The same Json instance serves HTTP bodies and WebSocket frames, so both share the type
      // discriminator and the Log serializer.
      json(json)
    }

    install(WebSockets) {
      contentConverter = KotlinxWebsocketSerializationConverter(json)
      // Caps WebSocket frames at 1024 * 1024 = 1,048,576 bytes.
      maxFrameSize = 1024 * 1024L
    }
  }

  fun createHttpClient(block: HttpClientConfig<*>.() -> Unit = {}) =
    internalCreateHttpClient {
      // The base configuration runs first, so the caller's block can add plugins or reconfigure
      // the ones installed above.
      configureHttpClient()
      block()
    }

  abstract fun configureServer(configuration: ApplicationEngine.Configuration)


  abstract val hbDbProvider: () -> SqlDriver

  open inner class HBRootCommand : RootCommand(this@HBContext) {

    val adminPassword : String? by option()

    val nodeID by option().default("test")

    private val internalDBPath: String? by option(
      "--db", help = """
      Path to the database file. $${envVarPrefix}_DB.
      Either relative to the config file path or absolute.
    """
    )

    /**
     * Without --db, a config file at /x/.habitrack/hb.properties gives the relative name hb.db,
     * which resolves to /x/.habitrack/hb.db; the first access also creates the parent directory if
     * it is absent.
     */
    val dbPath: Path by lazy {
      var path =
        Path(internalDBPath ?: configFilePath.name.replace(".properties", "") + ".db")

      if (!path.isAbsolute) {
        val root = configFilePath.parent!!
        path = Path(root, path.toString())
      }
      if (!SystemFileSystem.exists(path.parent!!))
        SystemFileSystem.createDirectories(path.parent!!)

      path
    }
  }

  val hbDatabase: HBDatabase by lazy {
    HBDatabase(hbDbProvider)
  }

  override val rootCommand: HBRootCommand = HBRootCommand()

  /**
   * The default handler walks the root command's registered subcommands and calls onStop only on
   * those that are Command instances.
   */
  private var stopHandler : () -> Unit =
    {
      log.trace { "${this@HBContext::class.simpleName}: running stop handler: ${rootCommand.registeredSubcommands().joinToString(",") { it.commandName }}"}
      rootCommand.registeredSubcommands().forEach {
        if (it is Command) {
          it.onStop()
        }
      }
    }

  // The stop handler runs only on the change from running to stopped.
  var running = true
    set(value) {
      // Assigning the current value again does nothing, while setting running back to true and
      // then false again fires the handler a second time.
      if (value == field) {
        field = value
      } else if (field) {
        field = value
        stopHandler()
      } else {
        field = value
      }
    }

  fun onStop(handler: () -> Unit) {
    // Wraps the previous handler so the newest registration runs first: registering A and then B
    // runs B, then A, then the subcommand stops.
    stopHandler.let { oldHandler ->
      stopHandler = {
        handler()
        oldHandler()
      }
    }
  }

}
