@file:JvmName("HBRootCommandKt")

package org.elvevel.hb

import org.elvevel.krch.KContext

val KContext.KContextAware.rootCommand: HBRootCommand
  inline get() = kContext.rootCommand as HBRootCommand
