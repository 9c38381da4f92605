/*
 * Converts between Log and the serializable JsonLog, packing Log's two Long halves into one UUID
 * string and switching count between Long and Int.
 */
@file:OptIn(ExperimentalUuidApi::class)

package org.elvevel.hb

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class JsonLog(
  val id: String,
  val subject: String,
  val count: Int,
  val node: String?,
)

val Log.jsonLog: JsonLog
  get() = JsonLog(
    id = Uuid.fromLongs(index1, index2).toHexDashString(),
    subject = subject,
    count = count.toInt(),
    node = node
  )

val JsonLog.log: Log
  get() = Uuid.parse(id).toLongs { msb, lsb ->
    Log(
      id = 0L,
      index1 = msb,
      index2 = lsb,
      subject = subject,
      count = count.toLong(),
      node = node
    )
  }
