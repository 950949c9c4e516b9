/*
 * Reads big-endian values from an AsyncReader at the current bit position, pulling one byte at a
 * time so the source is never read past the last bit used. Throws EOFException at the end.
 */
package app.stream

import java.io.EOFException

class PacketReader(private val reader: AsyncReader) {
    private var current = 0
    private var bitsLeft = 0

    private suspend fun nextByte(): Int {
        val one = ByteArray(1)
        if ((reader.read(one, 0, 1) ?: -1) <= 0) throw EOFException("End of packet")
        return one[0].toInt() and 0xFF
    }

    suspend fun readBits(bits: Int): Int {
        require(bits in 0..32) { "Invalid bit count: $bits" }
        var value = 0
        repeat(bits) {
            if (bitsLeft == 0) {
                current = nextByte()
                bitsLeft = 8
            }
            bitsLeft--
            value = (value shl 1) or ((current ushr bitsLeft) and 1)
        }
        return value
    }

    suspend fun readByte(): Int = readBits(8).toByte().toInt()

    suspend fun readUnsignedByte(): Int = readBits(8)

    suspend fun readShort(): Int = readBits(16).toShort().toInt()

    suspend fun readUnsignedShort(): Int = readBits(16)

    suspend fun readInt(): Int = readBits(32)

    suspend fun readLong(): Long = (readInt().toLong() shl 32) or (readInt().toLong() and 0xFFFFFFFFL)

    suspend fun readBytes(count: Int): ByteArray {
        val bytes = ByteArray(count)
        for (i in 0 until count) bytes[i] = readBits(8).toByte()
        return bytes
    }
}
