package org.elvevel.krch

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.sources.PropertiesValueSource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

// A program's commands, its extensions and the work they leave running in the background.
class KContext(val env: KEnvironment, vararg extensions: Any) {

  interface KContextAware {
    var kContext: KContext
  }

  abstract class KCommand(name: String) : CliktCommand(name), KContextAware {
    override lateinit var kContext: KContext
  }

  // The root command takes its options from the command line, the properties file and the environment.
  open class KRootCommand(override var kContext: KContext) : CliktCommand(kContext.env.settings.baseName), KContextAware {
    init {
      context {
        autoEnvvarPrefix = kContext.env.settings.envVarPrefix
        valueSource = PropertiesValueSource.from(kContext.env.configFilePath.toString())
      }
    }

    override fun run() = Unit
  }

  /**
   * Each KContextAware extension gets this context while the list is built, before rootCommand is
   * set.
   */
  val extensions: List<Any> = extensions.toList().onEach { if (it is KContextAware) it.kContext = this }

  /**
   * The first extension of type T. Throws NoSuchElementException when there is none.
   */
  inline fun <reified T> extension(): T = extensions.first { it is T } as T

  lateinit var rootCommand: KRootCommand

  // The first failure of the work in the background, which main reports as a command's error
  @Volatile
  private var failure: Throwable? = null

  /**
   * SupervisorJob keeps one failing background job from cancelling the others. The handler keeps
   * only the first failure.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> failure = failure ?: e })

  fun runInBackground(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

  // Stopping closes the commands that hold something open.
  @Volatile
  var running = true
    set(value) {
      // Only the change from true to false closes commands. Setting false again does nothing.
      val stopping = field && !value
      field = value
      if (stopping) rootCommand.registeredSubcommands().filterIsInstance<AutoCloseable>().forEach { it.close() }
    }

  fun main(args: Array<String>, commandMap: KCommandMap) {
    // Every command is made and given this context before Clikt parses the arguments.
    rootCommand.subcommands(commandMap.map { (name, create) -> create(this, name).also { it.kContext = this } })
    // A command that refuses (error, check), or whose work in the background fails, gets an error message,
    // as Clikt's own errors do
    try {
      rootCommand.main(args)
      runBlocking {
        // Polls every 100 ms until the background work ends or running turns false.
        while (running && scope.coroutineContext.job.children.any { it.isActive }) delay(100)
      }
      // error turns a background failure into IllegalStateException, so the catch below reports it
      // like a refusal.
      failure?.let { error("${it.message}") }
    } catch (e: IllegalStateException) {
      rootCommand.echo("Error: ${e.message}", err = true)
      exitProcess(1)
    }
  }
}
