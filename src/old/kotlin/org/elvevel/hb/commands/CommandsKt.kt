/*
 * Registers the peer management commands and the wait command on a CommandMap, pairing each name
 * with a command factory bound to the given HBContext.
 */
package org.elvevel.hb.commands

import org.elvevel.hb.HBContext
import org.elvevel.krch.CommandMap

fun CommandMap.commands(context: HBContext) = peerCommands(context)


private fun CommandMap.peerCommands(context: HBContext) = addAll(
    "peerList" to context::peerListCommand,
    "peerAdd" to context::peerAddCommand,
    "peerDelete" to context::peerDeleteCommand,
    "peerUpdate" to context::peerUpdateCommand,
    "waitForAll" to context::waitCommand,
)
