package org.elvevel.hb

import org.elvevel.hb.commands.PeerFlags

// Makes a Peer of a row of the Peer table
internal object PeerMapper : Function7<Long, String, String, Long, Long, PeerFlags, String?, Peer> {
  /**
   * Arguments arrive in row column order. flags arrive as PeerFlags, already converted from Long
   * by the column adapter.
   */
  override fun invoke(
    id: Long,
    name: String,
    url: String,
    remoteID: Long,
    localID: Long,
    flags: PeerFlags,
    password: String?,
  ): Peer = Peer(id, name, url, remoteID, localID, flags, password)
}
