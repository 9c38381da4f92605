/*
 * Builds a DBMetadata from an id and a version, unchanged.
 */
package org.elvevel.hb

internal object DBMetadataMapper : Function2<Long, Long, DBMetadata> {
  override fun invoke(
    id: Long,
    version: Long,
  ): DBMetadata = DBMetadata(id, version)
}
