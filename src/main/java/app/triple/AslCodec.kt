/*
 * Encodes outgoing ASL frames with the next sequence number, and parses incoming ones after
 * checking their CRC32 against the checksum carried in the flex header.
 */
package app.triple

import app.device.AslSequenceNumber
import app.stream.ByteBuffer
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import java.io.IOException
import java.util.zip.CRC32

class AslCodec(
    private val logger: SidewalkLogging,
    private val seq: AslSequenceNumber,
    private val framer: AslFramer,
) {
    fun encode(
        qty: Int,
        isAckRequired: Boolean,
        id: Int?,
        kind: AslMessageKind,
        payloadMaxVersion: Int,
        version: Int,
        message: ByteArray,
    ): ByteArray {
        val fullId = id ?: 0
        // The 16-bit id is split into its high and low bytes; e.g. cls 0x02 and cmd 0x05 give id
        // 0x0205 and AslIds(2, 5). A null id becomes AslIds(0, 0), while the spec keeps null.
        val spec = AslCommandSpec(kind, AslIds((fullId ushr 8) and 0xFF, fullId and 0xFF), id, null)
        val sequence = seq.next()
        logger.log(SidewalkLogLevel.DEBUG, "ASL encode: $spec, seq=$sequence, size=${message.size}")
        return framer.frame(spec, isAckRequired, version, payloadMaxVersion, qty, sequence, message)
    }

    fun encode(operation: AslMessageKind, cls: Int, cmd: Int, message: ByteArray): ByteArray = encode(
        qty = 0,
        isAckRequired = operation == AslMessageKind.GetKind || operation == AslMessageKind.SetKind,
        id = (cls shl 8) or cmd,
        kind = operation,
        payloadMaxVersion = 1,
        version = 0,
        message = message,
    )

    suspend fun parse(checksum: ByteArray, body: ByteBuffer): AslFrame {
        // Everything left in body is taken as the frame, and the CRC is checked before any of it
        // is unframed.
        val bytes = ByteArray(body.remaining()).also { body.read(it, 0, it.size) }
        if (!crc32(bytes).contentEquals(checksum)) throw IOException("ASL checksum mismatch")
        return framer.unframe(ByteBuffer(bytes)).also {
            logger.log(SidewalkLogLevel.DEBUG, "ASL parse: ${it.spec}, size=${it.payload.size}")
        }
    }

    companion object {
        /**
         * The CRC32 value is written big-endian in four bytes; e.g. 0x1234ABCD becomes 12 34 AB
         * CD, the form carried in flex field 16.
         */
        fun crc32(plain: ByteArray): ByteArray =
            CRC32().apply { update(plain) }.value.let { v -> ByteArray(4) { i -> (v ushr (24 - 8 * i)).toByte() } }
    }
}
