@file:JvmName("JsonLogKt")
@file:OptIn(ExperimentalUuidApi::class)

package org.elvevel.hb

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

val Log.jsonLog: JsonLog
  get() = JsonLog(
    id = Uuid.fromLongs(index1, index2).toHexDashString(),
    subject = subject,
    count = count.toInt(),
    node = node
  )

val JsonLog.log: Log
  get() = Uuid.parse(id).run {
    Log(
      id = 0L,
      index1 = mostSignificantBits,
      index2 = leastSignificantBits,
      subject = subject,
      count = count.toLong(),
      node = node
    )
  }
