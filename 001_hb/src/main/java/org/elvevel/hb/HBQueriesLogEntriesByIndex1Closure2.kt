package org.elvevel.hb

internal object HBQueriesLogEntriesByIndex1Closure2 : Function6<Long, Long, Long, String, Long, String?, Log> {
  override fun invoke(
    id: Long,
    timestamp: Long,
    notify: Long,
    command: String,
    node_id: Long,
    remote_id: String?,
  ): Log = Log(id, timestamp, notify, command, node_id, remote_id)
}
