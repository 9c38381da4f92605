/*
 * Defines the root command, with required admin password and node ID options and an optional --db
 * path. The database path is computed lazily, so options must be parsed before it is read. It uses
 * --db or the config file name, resolves it against the config file's folder unless absolute, and
 * creates missing parent directories.
 */
package org.elvevel.hb

import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.elvevel.krch.KContext

class HBRootCommand(kContext: KContext) : KContext.KRootCommand(kContext) {

  val adminPassword: String by option().required()


  val nodeID: String by option().required()

  private val internalDBPath: String? by option(
    "--db", help = """
      Path to the database file. $${kContext.env.settings.envVarPrefix}_DB.
      Either relative to the config file path or absolute.
    """
  )


  val dbPath: Path by lazy {
    val configPath = kContext.env.configFilePath
    // For example, config /etc/hb/app.properties without --db gives app.db, resolved to
    // /etc/hb/app.db.
    Path(internalDBPath ?: "${configPath.name.replace(".properties", "")}.db").let {
      if (it.isAbsolute) it else Path(configPath.parent!!, it.toString())
    }.also {
      if (!SystemFileSystem.exists(it.parent!!)) {
        SystemFileSystem.createDirectories(it.parent!!)
      }
    }
  }

  override fun run() {
    log.trace { "running a custom root command.." + this::class }
    super.run()
  }
}

val KContext.KContextAware.rootCommand: HBRootCommand
  inline get() = kContext.rootCommand as HBRootCommand
