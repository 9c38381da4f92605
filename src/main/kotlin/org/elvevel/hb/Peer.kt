/*
 * Holds a peer's settings and flags, derives its websocket URL and gives a text form that leaves
 * out the password.
 */
package org.elvevel.hb

import app.cash.sqldelight.ColumnAdapter
import org.elvevel.hb.commands.PeerFlags

public data class Peer(
  val id: Long,
  val name: String,
  val url: String,
  val remoteID: Long,
  val localID: Long,
  val flags: PeerFlags,
  val password: String?
) {
  /**
   * Only the first "http" is swapped, so an https URL becomes wss, with /ws appended.
   */
  val wsUrl: String
    get() = url.replaceFirst("http", "ws") + "/ws"

  fun asString() = "Peer(id=$id, name=$name, url=$url, remoteID=$remoteID, localID=$localID, flags=$flags)"

  public class Adapter(
    val flagsAdapter: ColumnAdapter<PeerFlags, Long>
  )
}
