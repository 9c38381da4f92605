package org.elvevel.hb

import kotlinx.serialization.Serializable

@Serializable
data class JsonLog(
  val id: String,
  val subject: String,
  val count: Int,
  val node: String?,
)
