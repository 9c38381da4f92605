/*
 * Supplies the JVM side of the shared context: a SQLite driver opened at the command's database
 * path, a default HTTP client, and Netty server settings.
 */
package org.elvevel.hb

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.CoroutineScope

class HBContextJVM(
  scope: CoroutineScope,
) : BaseAndroidJVMContext(scope) {

  /**
   * Each call opens a new driver, reading the path at that time.
   */
  override val hbDbProvider: () -> SqlDriver = {
    log.info { "opening database at ${rootCommand.dbPath}" }
    JdbcSqliteDriver(url = "jdbc:sqlite:${rootCommand.dbPath}", schema = Habitrack.Schema)
  }

  internal override fun internalCreateHttpClient(block: HttpClientConfig<*>.() -> Unit) = HttpClient(block)

  override fun configureServer(
    configuration: ApplicationEngine.Configuration,
  ) {
    (configuration as NettyApplicationEngine.Configuration).apply {
      // Milliseconds; the cast above throws for any engine other than Netty.
      shutdownTimeout = 2000
    }
  }
}
