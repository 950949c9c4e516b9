/*
 * Reads a variable-width sequence value from a packet reader, and encodes an integer into bytes
 * through a buffer writer. The two functions share no state.
 */
@file:JvmName("PayloadEncoder")

package bytes

import app.stream.Buffer
import app.stream.BufferWriter
import app.stream.PacketReader

// Reads a 2-bit size prefix, then a value of 6, 14 or 22 bits.
suspend fun readSequence(packetReader: PacketReader): Int {
    val sizePrefix = packetReader.readBits(2)
    if (sizePrefix == 0)
        throw RuntimeException("Invalid sequence size: 0b00");
    if (sizePrefix == 0b01)
        return packetReader.readBits(6)

    if (sizePrefix == 0b10)
        return packetReader.readBits(14)

    // Only 0b11 reaches this line, so it reads the widest form of 22 bits.
    return packetReader.readBits(22);

}
fun encodeToBytes(value: Int): ByteArray {
    val buffer = Buffer()
    val writer = BufferWriter(buffer)
    writer.writeValue(value)
    writer.flush()
    return buffer.bytes
}
