/*
 * The AMA link codec, built from the protocol versions the accessory reports. Every message on the
 * link travels as one frame: [stream id u8][flags u8 = 0][payload length u16 big-endian][payload].
 * A frame may span several notifications, so unframe works on the bytes gathered so far.
 */
package app.ama

import app.sidewalk.ble.SidewalkDeviceConnector.StreamType
import errors.SidewalkErrors

class AmaCodec(val protocolVersion: Int, val otaProtocolVersion: Int) {

    fun frame(stream: StreamType, payload: ByteArray): ByteArray {
        require(payload.size <= MAX_PAYLOAD) { "Payload of ${payload.size} bytes exceeds $MAX_PAYLOAD" }
        return byteArrayOf(stream.id.toByte(), 0, (payload.size ushr 8).toByte(), payload.size.toByte()) + payload
    }

    /**
     * Returns the first whole frame's payload and the bytes after it, or null while the frame is
     * still incomplete. An unknown stream id or non-zero flags throw BleProtocolException.
     */
    fun unframe(bytes: ByteArray): Pair<ByteArray, ByteArray>? {
        if (bytes.size < HEADER_SIZE) return null
        val streamId = bytes[0].toInt() and 0xFF
        if (StreamType.values().none { it.id == streamId } || bytes[1].toInt() != 0) {
            throw SidewalkErrors.BleProtocolException.instance
        }
        val end = HEADER_SIZE + ((bytes[2].toInt() and 0xFF) shl 8 or (bytes[3].toInt() and 0xFF))
        if (bytes.size < end) return null
        return bytes.copyOfRange(HEADER_SIZE, end) to bytes.copyOfRange(end, bytes.size)
    }

    override fun toString(): String = "AmaCodec(protocolVersion=$protocolVersion, otaProtocolVersion=$otaProtocolVersion)"

    companion object {
        const val HEADER_SIZE = 4
        const val MAX_PAYLOAD = 0xFFFF
    }
}
