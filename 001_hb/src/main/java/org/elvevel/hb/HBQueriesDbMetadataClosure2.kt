package org.elvevel.hb

internal object HBQueriesDbMetadataClosure2 : Function2<Long, Long, DBMetadata> {
  override fun invoke(
    version: Long,
    nextLogId: Long,
  ): DBMetadata = DBMetadata(version, nextLogId)
}
