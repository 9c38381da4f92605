/*
 * Android version of HBApp: it runs I/O on Dispatchers.IO, keeps data in an Android SQLite
 * database file named DB_NAME, and builds HTTP clients on Ktor's Android engine.
 */
package org.elvevel.hb

import android.content.Context

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.android.Android
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.ApplicationEngineFactory

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class HBAppAndroid(context: Context) : HBApp() {


  override val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

  /**
   * The context is used only here, at construction, to open the database file.
   */
  override val sqlDriver: SqlDriver = AndroidSqliteDriver(Habitrack.Schema,context,DB_NAME)


  override val serverEngine: ApplicationEngineFactory<ApplicationEngine, ApplicationEngine.Configuration>
      get() = TODO("Not yet implemented")

  /**
   * The block comes from createHttpClient and already holds the shared JSON and WebSocket setup,
   * so nothing needs to be added here.
   */
  override fun internalCreateHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient {
    return HttpClient(Android) {
      block()
    }
  }

  override fun configureServer(configuration: ApplicationEngine.Configuration) {
  }

  companion object {
    const val DB_NAME = "hb.db"
  }

}
