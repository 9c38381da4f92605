/*
 * Base class for an app whose platform subclass supplies the coroutine dispatcher, server engine,
 * HTTP client engine and SQL driver, while this class builds shared pieces on top of them. A
 * single Json instance is created lazily from configureJson and reused by every HTTP client for
 * content negotiation and WebSocket messages. The database is also opened lazily, on first access,
 * from the subclass's driver. kContext is lateinit, so it must be assigned before anything reads
 * it.
 */
package org.elvevel.hb

import app.cash.sqldelight.db.SqlDriver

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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.serializersModuleOf

import org.elvevel.krch.KContext

abstract class HBApp : KContext.KContextAware {

  override lateinit var kContext: KContext

  /**
   * Read only when json is first used, so a subclass override applies even though subclass fields
   * are set after this constructor runs.
   */
  open val configureJson : JsonBuilder.() -> Unit = {
    classDiscriminator = "type"
    prettyPrint = false
    serializersModule = serializersModuleOf(Log::class, LogSerializer)
  }

  val json : Json by lazy {
    Json(builderAction = configureJson)
  }

  open val configureApplication: (Application.() -> Unit)? = null
  abstract val ioDispatcher: CoroutineDispatcher
  abstract val serverEngine: ApplicationEngineFactory<ApplicationEngine, ApplicationEngine.Configuration>

  internal abstract fun internalCreateHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient

  open val configureHttpClient : HttpClientConfig<*>.() -> Unit = {
    install(ContentNegotiation) {
      json(json)
    }
    install(WebSockets) {
      contentConverter = KotlinxWebsocketSerializationConverter(json)
      // 1024 * 1024 = 1,048,576 bytes, a 1 MiB frame limit.
      maxFrameSize = 1024 * 1024L
    }
  }

  /**
   * The defaults in configureHttpClient run before the caller's block, so the block can change or
   * override them.
   */
  fun createHttpClient(block: HttpClientConfig<*>.() -> Unit = {}) : HttpClient {
    return internalCreateHttpClient {
      configureHttpClient()
      block()
    }
  }

  abstract fun configureServer(configuration: ApplicationEngine.Configuration)

  abstract val sqlDriver : SqlDriver

  /**
   * Lazy, so the subclass's sqlDriver is already initialised when the database is first opened.
   */
  val hbDatabase: HBDatabase by lazy {
    HBDatabase(sqlDriver)
  }

}
