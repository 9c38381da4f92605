/*
 * Registers the peer commands and lists or stores peers in the database.
 */
package org.elvevel.hb.peer

import kotlinx.coroutines.CoroutineScope
import org.elvevel.hb.Peer
import org.elvevel.hb.commands.PeerFlags
import org.elvevel.hb.commands.syncCommand
import org.elvevel.hb.commands.watchDataCommand
import org.elvevel.hb.hbApp
import org.elvevel.krch.KCommandMap
import org.elvevel.krch.KContext

/**
 * Returns a new map with these three entries added and leaves the map passed in unchanged.
 */
fun addPeerCommands(commands: KCommandMap): KCommandMap = commands.addAll(
  "peerAdd" to { _, name -> PeerAddCommand(name) },
  "sync" to KContext::syncCommand,
  "watch" to KContext::watchDataCommand,
)

fun KContext.peerListCommand(name: String): KContext.KCommand = object : KContext.KCommand(name) {
  override fun run() {
    hbApp.hbDatabase.peers().forEach { echo(it.asString()) }
  }
}

// Stores the peer that the command's options describe.
internal class StorePeer(private val command: PeerAddCommand) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    command.run {
      // A new peer starts with id, remoteID and localID at 0 and takes its flags from the
      // --enabled, --push and --pull options. await suspends until the insert completes.
      hbApp.hbDatabase.peerAdd(Peer(0, peerName, url, 0, 0, PeerFlags(enabled, push, pull), password)).await()
    }
  }
}
