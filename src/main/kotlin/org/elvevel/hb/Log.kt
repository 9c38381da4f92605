/*
 * Holds one log entry: a numeric id, a UUID's two Long halves, subject, count and optional node.
 */
package org.elvevel.hb

data class Log(
  val id: Long,
  val index1: Long,
  val index2: Long,
  val subject: String,
  val count: Long,
  val node: String?,
)
