/*
 * Assembles the program's command table, pairing each command name with a KContext extension that
 * builds that command. It also defines a test command that prints styled terminal text and a table
 * of recent log entries. The table is read from hbApp's database when the command runs.
 */
package org.elvevel.hb

import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.help
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import org.elvevel.hb.commands.configCommand
import org.elvevel.hb.commands.exportCommand
import org.elvevel.hb.commands.importCommand
import org.elvevel.hb.commands.insertCommand
import org.elvevel.hb.peer.addPeerCommands
import org.elvevel.hb.peer.peerListCommand
import org.elvevel.hb.server.serverCommand
import org.elvevel.krch.KCommandMap
import org.elvevel.krch.KContext
import org.elvevel.krch.commandMap

/**
 * The plain name-to-factory map from commandMap is passed through addPeerCommands, and its return
 * value is what gets stored here.
 */
val HB_COMMAND_MAP: KCommandMap =

  addPeerCommands(
    commandMap(
      "test" to KContext::testCommand,
      "config" to KContext::configCommand,
      "import" to KContext::importCommand,
      "peerList" to KContext::peerListCommand,
      "export" to KContext::exportCommand,
      "insert" to KContext::insertCommand,
      "server" to KContext::serverCommand,
    )
  )

fun KContext.testCommand(name: String): KContext.KCommand = object : KContext.KCommand(name) {
  // When the option is not supplied, the literal text is used.
  val message by option().default("testCommand's message")
    .help { "You can configure this using test.message in your properties file" }


  override fun run() {
    log.info { "running test command" }
    Terminal().apply {
      println(TextColors.brightRed("You can use any of the standard ANSI colors"))
      println(TextColors.rgb("#dd5555")("test.message = ${message}"))
      val nestedStyle = TextStyles.bold + TextColors.black + TextStyles.strikethrough
      println(TextColors.cyan("You ${(TextColors.green on TextColors.white)("can ${nestedStyle("nest")} styles")} arbitrarily"))
      println(TextColors.rgb("#b4eeb4")("You can also use true color and color spaces like HSL"))


      println(table {
        header {
          row("UUID", "NODE", "Subject", "Count") {
            style = TextStyles.bold + TextColors.red
          }
        }
        body {
          // The whole logEntries result is loaded into a list, then takeLast(10) keeps its last
          // ten rows in query order. With fewer rows all are shown, and with none only the header
          // prints.
          hbApp.hbDatabase.queries.logEntries().executeAsList().takeLast(10).forEach {
            // Cell order matches the header, with UUID taken from jsonLog.id.
            row(it.jsonLog.id,it.node, it.subject, it.count) {
              style(TextColors.cyan)
            }
          }
        }
      })
    }
  }
}
