package org.elvevel.hb.server

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import org.elvevel.hb.Log

// The messages of the /ws sync protocol; their "type" tells them apart.
@Serializable
sealed class Message {
  @Serializable
  data object Sync : Message()

  @Serializable
  data object OK : Message()

  /**
   * Log is contextual, so app.json must register a serializer for it.
   */
  @Serializable
  data class LogEntries(val logs: List<@Contextual Log>) : Message()
}
