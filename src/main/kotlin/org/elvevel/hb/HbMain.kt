/*
 * Builds a KContext with HBRootCommand as root, then runs it on the arguments with HB_COMMAND_MAP
 * plus the given command factories.
 */
package org.elvevel.hb

import org.elvevel.krch.KContext
import org.elvevel.krch.KEnvironment

fun hbMain(
  args: Array<String>,
  hbApp: HBApp,
  env: KEnvironment,
  vararg commands: Pair<String, (KContext, String) -> KContext.KCommand>,
): KContext {
  val context = KContext(env, hbApp).apply {
    rootCommand = HBRootCommand(this)
  }

  context.main(args, HB_COMMAND_MAP.addAll(*commands))
  return context
}
