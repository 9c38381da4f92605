/*
 * Entry point handing the arguments, the JVM app and a default-settings environment to hbMain.
 */
package org.elvevel.hb

import org.elvevel.krch.KEnvironmentJVM

class Main {
  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      hbMain(args, HBAppJVM(),KEnvironmentJVM(DEFAULT_ENV_SETTINGS))
    }
  }
}
