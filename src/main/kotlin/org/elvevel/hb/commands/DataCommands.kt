/*
 * Builds the CLI commands that show the settings in force, insert one log entry, and export or
 * import the log as JSON. Each factory returns an anonymous KCommand whose run reads its parsed
 * arguments and the root command's options. Export and import go through saveToFile and
 * importFromFile. Those two reach the database and the JSON codec through the context's HBApp
 * extension.
 */
package org.elvevel.hb.commands

import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.enum
import com.github.ajalt.clikt.parameters.types.long
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString
import org.elvevel.hb.HBApp
import org.elvevel.hb.JsonLog
import org.elvevel.hb.LogType
import org.elvevel.hb.hbApp
import org.elvevel.hb.jsonLog
import org.elvevel.hb.log
import org.elvevel.hb.rootCommand
import org.elvevel.krch.KContext

fun KContext.configCommand(name: String): KContext.KCommand = object : KContext.KCommand(name) {
  override fun run() {
    echo("properties file: ${env.configFilePath}")
    echo("database: ${this.rootCommand.dbPath}")
    echo("node id: ${this.rootCommand.nodeID}")
  }
}

fun KContext.insertCommand(name: String): KContext.KCommand = object : KContext.KCommand(name) {
  val subject by argument().enum<LogType>()
  // Defaults to 1 when --count is not given.
  val count by option().long().default(1)

  override fun run() {
    // Stores the entry under this node's id from the root options. For example, insert snus
    // --count 4 on node a gives subject snus, count 4, node a.
    hbApp.hbDatabase.insertLog(subject, this.rootCommand.nodeID, count)
    log.info { "inserted $subject count:$count" }
  }
}

fun KContext.exportCommand(name: String): KContext.KCommand = object : KContext.KCommand(name) {
  val file by argument()

  override fun run() = saveToFile(kContext, file)
}

fun KContext.importCommand(name: String): KContext.KCommand = object : KContext.KCommand(name) {
  val file by argument()

  override fun run() = importFromFile(kContext, file)
}

// Writes every log entry to the file as a JSON array of JsonLog
fun saveToFile(context: KContext, path: String) {
  val app = context.extension<HBApp>()
  // Reads the whole log into memory first, so the file holds a single array in the query's order.
  val logs = app.hbDatabase.logEntries().executeAsList().map { it.jsonLog }
  // The sink opens without append, so it replaces any file already at the path.
  SystemFileSystem.sink(Path(path)).buffered().use { it.writeString(app.json.encodeToString(logs)) }
  log.info { "saved ${logs.size} entries to $path" }
}

// Adds the entries of a JSON array of JsonLog; with updateState they replace the log
fun importFromFile(context: KContext, path: String, updateState: Boolean = false) {
  val app = context.extension<HBApp>()
  // Decodes the whole file before the transaction starts, so a malformed file fails before the
  // database is touched.
  val logs = SystemFileSystem.source(Path(path)).buffered().use { app.json.decodeFromString<List<JsonLog>>(it.readString()) }
  // The delete and the inserts share one transaction, so with updateState they take effect
  // together.
  app.hbDatabase.queries.transaction {
    if (updateState) app.hbDatabase.queries.logDeleteAll()
    app.hbDatabase.insertLogs(logs)
  }
  log.info { "imported ${logs.size} entries from $path" }
}
