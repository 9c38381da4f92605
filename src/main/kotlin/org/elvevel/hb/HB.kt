/*
 * Holds the default environment settings and exposes HBApp as an extension on context-aware
 * objects.
 */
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
  get() = kContext.extension<HBApp>()
