/*
 * Keeps a peer together with its context and stores a new local ID in the database only when it
 * differs.
 */
package org.elvevel.hb.commands

import org.elvevel.hb.HBContext
import org.elvevel.hb.Peer

class PeerSession(private val context: HBContext, val peer: Peer) {

    suspend fun peerSaveLocalID(id:Long){
        if (id != peer.localID) context.hbDatabase.peerUpdate(peer.copy(localID = id)).await()
    }
}
