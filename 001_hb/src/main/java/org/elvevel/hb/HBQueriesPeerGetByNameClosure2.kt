package org.elvevel.hb

import org.elvevel.hb.commands.PeerFlags

internal object HBQueriesPeerGetByNameClosure2 :
    Function7<Long, String, String, Long, Long, PeerFlags, String?, Peer> {
  override fun invoke(
    id: Long,
    name: String,
    publickey: String,
    ipaddress: Long,
    port: Long,
    flags: PeerFlags,
    comment: String?,
  ): Peer = Peer(id, name, publickey, ipaddress, port, flags, comment)
}
