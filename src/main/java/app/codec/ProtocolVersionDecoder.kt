/*
 * Decodes the protocol-version read the accessory answers right after notifications are enabled:
 * [protocol version u8][OTA protocol version u8]; any further bytes are ignored.
 */
package app.codec

import app.errors.StateError
import app.stream.PacketReader

object ProtocolVersionDecoder {

    suspend fun decode(reader: PacketReader): Pair<Int, Int> = try {
        reader.readUnsignedByte() to reader.readUnsignedByte()
    } catch (error: Throwable) {
        throw StateError("Protocol version read is shorter than 2 bytes", error)
    }
}
