package org.elvevel.krch

typealias KCommandFactory = (KContext, String) -> KContext.KCommand

// The commands of a program by name, each with the function that makes it.
class KCommandMap(private val commands: Map<String, KCommandFactory>) : Map<String, KCommandFactory> by commands {

  /**
   * Returns a new map. For a repeated name the later factory wins.
   */
  fun addAll(vararg pairs: Pair<String, KCommandFactory>) = KCommandMap(commands + pairs)
}

fun commandMap(vararg pairs: Pair<String, KCommandFactory>) = KCommandMap(mapOf(*pairs))
