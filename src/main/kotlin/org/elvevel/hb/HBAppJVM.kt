/*
 * Supplies the JVM pieces HBApp needs: the IO dispatcher, a Netty server engine with a two-second
 * shutdown timeout, a lazily opened SQLite driver, and an HTTP client built from the caller's
 * configuration block.
 */
package org.elvevel.hb

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.ApplicationEngineFactory
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class HBAppJVM : HBApp() {
  override val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

  /**
   * Netty's factory is cast to the generic type, which lets configureServer cast the configuration
   * back to Netty's own.
   */
  @Suppress("UNCHECKED_CAST")
  override val serverEngine =
    Netty as ApplicationEngineFactory<ApplicationEngine, ApplicationEngine.Configuration>

  override fun configureServer(configuration: ApplicationEngine.Configuration) {
    (configuration as NettyApplicationEngine.Configuration).apply {
      shutdownTimeout = 2000L
    }
  }

  /**
   * The driver opens on first access, so rootCommand.dbPath is read then rather than at
   * construction.
   */
  override val sqlDriver: SqlDriver by lazy {
    log.info { "opening database at ${rootCommand.dbPath}" }

    JdbcSqliteDriver(
      url = "jdbc:sqlite:${rootCommand.dbPath}",
      schema = Habitrack.Schema
    )
  }

  override fun internalCreateHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(block = block)
}
