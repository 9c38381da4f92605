package org.elvevel.hb

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.github.ajalt.clikt.core.main
import org.elvevel.krch.KContext
import org.elvevel.krch.KEnvironmentJVM

// The desktop window, on the database and node that the root options name, as for hb
fun main(args: Array<String>) {
  // The arguments are parsed before the window opens, so the root options are set when the UI
  // starts; Clikt's main ends the process on a usage error or a help request.
  val context = KContext(KEnvironmentJVM(DEFAULT_ENV_SETTINGS), HBAppJVM()).apply {
    rootCommand = HBRootCommand(this)
    rootCommand.main(args)
  }
  application {
    Window(onCloseRequest = ::exitApplication, title = "HB") { App(context) }
  }
}
