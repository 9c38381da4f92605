/*
 * Declares a kotlinx.serialization serializer for Log, whose body the serialization plugin
 * generates from Log's properties.
 */
package org.elvevel.hb

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer

@OptIn(ExperimentalSerializationApi::class)
@Serializer(forClass = Log::class)
object LogSerializer : KSerializer<Log>
