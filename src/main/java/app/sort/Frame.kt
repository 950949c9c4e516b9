/*
 * Pairs a FieldTable header with a raw payload and lazily encodes them as a length-prefixed header
 * followed by the payload bytes.
 */
package app.sort

import app.device.HexFormatter
import app.stream.Buffer
import app.stream.BufferWriter

class Frame(val header: FieldTable, val payload: ByteArray) {

    /**
     * This is computed once, on first access, so later changes to the header's fields do not show
     * up here.
     */
    val encoded = lazy {
        Buffer().let { bb ->
            BufferWriter(bb).run {
                val headerBytes = header.encodedBytes.value
                writeLength(headerBytes.size)
                writeBytes(headerBytes)
                writeBytes(payload)
                flush()
                bb.bytes
            }
        }
    }

    /**
     * Read at construction, so field 16 must already be in the header, or getField throws
     * UnknownFieldException.
     */
    val checksum: ByteArray = header.getField(16).value

    override fun toString(): String = """
            |header:
            |$header
            |payload:${payload.joinToString("", transform = HexFormatter::format)}
        """.trimMargin()
}
