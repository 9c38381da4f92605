/*
 * Supplies the JVM's settings, a properties path of user.home/rcDirName/rcFileName fixed at
 * construction, and the current thread's name.
 */
package org.elvevel.krch

import kotlinx.io.files.Path

class KEnvironmentJVM(override val settings: KEnvironment.Settings) : KEnvironment {

  override val configFilePath = Path(System.getProperty("user.home"), settings.rcDirName, settings.rcFileName)

  override fun threadName(): String = Thread.currentThread().name
}
