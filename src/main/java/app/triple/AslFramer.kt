/*
 * Writes and reads the ASL frame layout:
 * kind:2 | ack:1 | hasValue:1 | version:4 | maxVersion:4 | qty:4 | seq varint | id u16 | [value u8] | payload
 */
package app.triple

import app.stream.Buffer
import app.stream.BufferWriter
import app.stream.ByteBuffer
import app.stream.PacketReader
import bytes.readSequence

/**
 * Builds and parses one ASL frame; unframe reads the fields by position, so it must keep the same
 * order as frame.
 */
class AslFramer {
    /**
     * The hasValue bit comes from spec.value, so the value byte below is written exactly when the
     * flag says it is; a null descriptorId is sent as id 0.
     */
    fun frame(spec: AslCommandSpec, isAckRequired: Boolean, version: Int, maxVersion: Int, qty: Int, seq: Int, payload: ByteArray): ByteArray {
        val buffer = Buffer()
        BufferWriter(buffer).apply {
            write(spec.kind.ordinal, 2)
            write(if (isAckRequired) 1 else 0)
            write(if (spec.value != null) 1 else 0)
            write(version, 4)
            write(maxVersion, 4)
            write(qty, 4)
            writeValue(seq)
            writeUInt16(spec.descriptorId ?: 0)
            spec.value?.let { writeUInt8(it) }
            writeBytes(payload)
            flush()
        }
        return buffer.bytes
    }

    suspend fun unframe(body: ByteBuffer): AslFrame {
        val reader = PacketReader(body)
        val kind = AslMessageKind.entries[reader.readBits(2)]
        reader.readBits(1) // ack
        val hasValue = reader.readBits(1) == 1
        // Skips version, maxVersion and qty at once: 4 + 4 + 4 = 12 bits.
        reader.readBits(12) // version, maxVersion, qty
        readSequence(reader)
        val id = reader.readUnsignedShort()
        val value = if (hasValue) reader.readUnsignedByte() else null
        // The 16-bit id is split into its high and low bytes, so 0x0312 gives featureId 3 and
        // commandId 0x12, and the whole id is kept as descriptorId.
        val spec = AslCommandSpec(kind, AslIds(id ushr 8, id and 0xFF), id, value)
        return AslFrame(spec, reader.readBytes(body.remaining()))
    }
}
