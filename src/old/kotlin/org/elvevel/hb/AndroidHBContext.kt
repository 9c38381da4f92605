/*
 * Supplies the Android-specific pieces of the shared JVM context: a SQLite driver for the app
 * database, an HTTP client on Ktor's Android engine, and stream access to content URIs. Path
 * arguments are parsed as URIs and opened through the content resolver, so they must be URI
 * strings rather than plain file paths.
 */
package org.elvevel.hb

import android.content.Context
import android.net.Uri
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.android.Android
import io.ktor.server.engine.ApplicationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

private class AndroidHBContext(scope: CoroutineScope, val context: Context) :BaseAndroidJVMContext(scope) {

  companion object {
    const val DB_NAME = "hb.db"
  }

  /**
   * Each call of the provider builds a new driver on the same database file, so callers decide how
   * many drivers exist at once.
   */
  override val hbDbProvider: () -> SqlDriver =
    {AndroidSqliteDriver(Habitrack.Schema, context, DB_NAME)}

  override fun internalCreateHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient {
    return HttpClient(io.ktor.client.engine.android.Android,block)
  }

  override fun configureServer(configuration: ApplicationEngine.Configuration) {
  }

  override fun pathToSource(path: String): Source {
  // `!!` turns a null stream from the resolver into a NullPointerException; the caller owns and
  // must close the returned Source.
  return  context.contentResolver.openInputStream(Uri.parse(path))!!.asSource().buffered()
  }

  override fun pathToSink(path: String): Sink {
    return context.contentResolver.openOutputStream(Uri.parse(path))!!.asSink().buffered()
  }
}
