package org.elvevel.krch

import kotlinx.io.files.Path

// What a program knows of the place it runs in: its names, its properties file and its threads.
interface KEnvironment {

  data class Settings(
    val envVarPrefix: String,
    val baseName: String,
    val rcDirName: String,
    val rcFileName: String,
  )

  val settings: Settings

  /**
   * The properties file the root command reads its options from.
   */
  val configFilePath: Path

  /**
   * Name of the calling thread, for logs.
   */
  fun threadName(): String
}
