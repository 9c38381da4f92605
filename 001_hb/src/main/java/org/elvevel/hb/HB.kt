package org.elvevel.hb

import org.elvevel.krch.KContext
import org.elvevel.krch.KEnvironment

val DEFAULT_ENV_SETTINGS = KEnvironment.Settings(
  "HB",
  "hb",
  ".hb",
  "hb.properties",
)

val KContext.KContextAware.hbApp: HBApp
  get() = (kContext.extensions.first { it is HBApp } as? HBApp)
    ?: error("No extension with type: ${HBApp::class}")
