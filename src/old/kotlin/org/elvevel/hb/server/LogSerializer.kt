/*
 * Encodes and decodes Log as a six-element structure in a fixed index order: id, index1, index2,
 * subject, count and node. Serialization writes every element and treats node as a nullable
 * string. Deserialization accepts input either sequentially or by element index, and records each
 * element it receives in a bitmask. It then rejects any input that lacks one of the six elements
 * before it builds the Log.
 */
package org.elvevel.hb.server

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException
import org.elvevel.hb.Log

@Serializer(forClass = Log::class)
object LogSerializer : KSerializer<Log> {
	/**
	 * The order of the elements here sets indices 0 to 5 for both serialize and deserialize, so
	 * these must stay in step; every element is marked non-optional, so each one must appear in
	 * the input.
	 */
	override val descriptor: SerialDescriptor =
		PluginGeneratedSerialDescriptor("org.elvevel.hb.Log", null, 6).apply {
			addElement("id", false)
			addElement("index1", false)
			addElement("index2", false)
			addElement("subject", false)
			addElement("count", false)
			addElement("node", false)
		}

	override fun serialize(encoder: Encoder, value: Log) {
		val struct = encoder.beginStructure(descriptor)
		struct.encodeLongElement(
			descriptor,
			0,
			value.id,
		)
		struct.encodeLongElement(
			descriptor,
			1,
			value.index1,
		)
		struct.encodeLongElement(
			descriptor,
			2,
			value.index2,
		)
		struct.encodeStringElement(
			descriptor,
			3,
			value.subject,
		)
		struct.encodeLongElement(
			descriptor,
			4,
			value.count,
		)
		// Because node may be null, it is written through the nullable serializer rather than with
		// encodeStringElement.
		struct.encodeNullableSerializableElement(
			descriptor,
			5,
			String.serializer(),
			value.node,
		)
		struct.endStructure(descriptor)
	}

	override fun deserialize(decoder: Decoder): Log {
		// Each bit records one decoded element: bit n set means index n was read, e.g. 0x08 marks
		// subject.
		var bitMask0 = 0
		var local0 = 0L
		var local1 = 0L
		var local2 = 0L
		var local3: String? = null
		var local4 = 0L
		var local5: String? = null

		val struct = decoder.beginStructure(descriptor)
		var doInput = true
		// Formats that decode sequentially deliver the elements in descriptor order, so all six
		// are read without asking for their indices.
		if (struct.decodeSequentially()) {
			local0 = struct.decodeLongElement(descriptor, 0)
			bitMask0 = bitMask0 or 0x00000001

			local1 = struct.decodeLongElement(descriptor, 1)
			bitMask0 = bitMask0 or 0x00000002

			local2 = struct.decodeLongElement(descriptor, 2)
			bitMask0 = bitMask0 or 0x00000004

			local3 = struct.decodeStringElement(descriptor, 3)
			bitMask0 = bitMask0 or 0x00000008

			local4 = struct.decodeLongElement(descriptor, 4)
			bitMask0 = bitMask0 or 0x00000010

			local5 = struct.decodeNullableSerializableElement(
				descriptor, 5,
				String.serializer(), local5
			)
			bitMask0 = bitMask0 or 0x00000020

		} else {
			while (doInput) {
				// With indexed input the elements may arrive in any order, and a repeated index
				// overwrites the earlier value. An index outside 0 to 5 raises
				// UnknownFieldException.
				when (val i = struct.decodeElementIndex(descriptor)) {
					CompositeDecoder.DECODE_DONE -> doInput = false
					0 -> {
						local0 = struct.decodeLongElement(descriptor, 0)
						bitMask0 = bitMask0 or 0x00000001
					}
					1 -> {
						local1 = struct.decodeLongElement(descriptor, 1)
						bitMask0 = bitMask0 or 0x00000002
					}
					2 -> {
						local2 = struct.decodeLongElement(descriptor, 2)
						bitMask0 = bitMask0 or 0x00000004
					}
					3 -> {
						local3 = struct.decodeStringElement(descriptor, 3)
						bitMask0 = bitMask0 or 0x00000008
					}
					4 -> {
						local4 = struct.decodeLongElement(descriptor, 4)
						bitMask0 = bitMask0 or 0x00000010
					}
					5 -> {
						local5 = struct.decodeNullableSerializableElement(
							descriptor, 5,
							String.serializer(), local5
						)
						bitMask0 = bitMask0 or 0x00000020
					}
					else -> throw UnknownFieldException(i)
				}
			}
		}
		struct.endStructure(descriptor)
		// 0b111111 has all six bits set. For example, input without count leaves 0b101111, and the
		// exception raised here reports the missing field.
		if (bitMask0 != 0b111111) {
			throwMissingFieldException(bitMask0, 0b111111, descriptor)
		}
		// Bit 3 is set only after decodeStringElement has returned a non-null String, so once the
		// mask check has passed, the !! on subject cannot fail; node, by contrast, may
		// legitimately be null.
		return Log(
			id = local0, index1 = local1, index2 = local2, subject = local3!!,
			count = local4, node = local5
		)
	}
}
