/*
 * Entry point: blocks on a coroutine scope, builds the JVM context on it, and runs main with the
 * arguments and command map.
 */
package org.elvevel.hb

import kotlinx.coroutines.runBlocking
import org.elvevel.krch.main

class ShadowMain {
  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      runBlocking {
        HBContextJVM(this).apply {
          main(args, getCommandMap())
        }
      }
    }
  }
}
