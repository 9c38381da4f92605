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
  public class Adapter(
    val flagsAdapter: ColumnAdapter<PeerFlags, Long>
  )
}
