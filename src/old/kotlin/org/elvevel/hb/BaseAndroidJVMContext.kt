/*
 * Shared base for Android and desktop JVM contexts: it fixes the server engine to Netty, IO work
 * to `Dispatchers.IO`, and reads the environment from the process.
 */
package org.elvevel.hb

import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.ApplicationEngineFactory
import io.ktor.server.netty.Netty
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class BaseAndroidJVMContext(scope: CoroutineScope) : HBContext(scope) {

  init {
    // The thread is created unstarted (`false`) because `addShutdownHook` rejects an already
    // started thread; at JVM exit it only clears `running`.
    Runtime.getRuntime().addShutdownHook(thread(false){
      log.debug { "${this::class} shutdown hook" }
      running = false
    })
  }

  @Suppress("UNCHECKED_CAST")
  override val serverEngine: ApplicationEngineFactory<ApplicationEngine, ApplicationEngine.Configuration> =
    Netty as ApplicationEngineFactory<ApplicationEngine, ApplicationEngine.Configuration>

  open fun getEnv(name: String): String ?= System.getenv(name)


  override fun threadName(): String = Thread.currentThread().name

  override val ioDispatcher: CoroutineDispatcher
    get() = Dispatchers.IO


}
