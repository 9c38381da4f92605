/*
 * Builds a named command that, when run, calls waitForAllToFinish inside runInForeground on the
 * context.
 */
package org.elvevel.hb.commands

import org.elvevel.hb.HBContext
import org.elvevel.krch.KrchContext

fun HBContext.waitCommand(name: String) = object : KrchContext.Command(name) {
  override fun run() {
    runInForeground {
      waitForAllToFinish()
    }
  }
}
