/*
 * An immutable pair of id and version, compared by value.
 */
package org.elvevel.hb

data class DBMetadata(
  val id: Long,
  val version: Long,
)
