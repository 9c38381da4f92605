/*
 * Builds the command-line commands available on an `HBContext`. `commandMap` pairs each command
 * name with a factory that receives the name, and `countCommand` is a demo command that logs a
 * message repeatedly in the background.
 */
package org.elvevel.hb

import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.elvevel.hb.commands.commands
import org.elvevel.hb.commands.configCommand
import org.elvevel.hb.server.serverCommand
import org.elvevel.krch.CommandMap
import org.elvevel.krch.KrchContext

fun HBContext.countCommand(name:String) : KrchContext.Command = object : KrchContext.Command(name) {
  val message by option().default("default message")
  // A count of zero or less gives an empty `1..count` range, so no info lines are logged.
  val count by option().int().default(2)

  override fun run() {
    // The loop runs inside `runInBackground` with a one-second delay per step; with the default
    // count of 2 it logs two lines.
    this@countCommand.runInBackground {
      log.debug{"countCommand($name)::run() message:<$message> count: $count"}
      for (n in 1..count) {
        log.info { "countCommand($name)::run() message:<$message> n: $n" }
        delay(1.toDuration(DurationUnit.SECONDS))
      }
    }
    // This line runs after `runInBackground` returns, which need not be after the loop ends.
    log.debug { "countCommand($name) finished" }
  }
}

/**
 * The getter builds a new `CommandMap` on every access.
 */
val HBContext.commandMap: CommandMap get() {
    return CommandMap(
        "count" to {
            countCommand(it)
        },
        "server" to {
            serverCommand(it)
        },
      "config" to {
        configCommand(it)
      }
    ).commands(this@commandMap)
}
