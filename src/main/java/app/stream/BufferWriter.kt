/*
 * Writes values MSB first, bit by bit, into a Buffer; whole bytes go to the buffer as they fill.
 * flush pads a partial byte with zero bits.
 */
package app.stream

class BufferWriter(private val buffer: Buffer) {
    private var current = 0
    private var bitCount = 0

    fun write(value: Int, bits: Int) {
        require(bits in 0..32) { "Invalid bit count: $bits" }
        require(bits == 32 || value ushr bits == 0) { "Value $value does not fit in $bits bits" }
        for (i in bits - 1 downTo 0) {
            current = (current shl 1) or ((value ushr i) and 1)
            if (++bitCount == 8) {
                buffer.write(byteArrayOf(current.toByte()), 1)
                current = 0
                bitCount = 0
            }
        }
    }

    fun write(bit: Int) = write(bit, 1)

    fun writeUInt8(value: Int) = write(value, 8)

    fun writeUInt16(value: Int) = write(value, 16)

    fun writeBytes(bytes: ByteArray) {
        if (bitCount == 0) buffer.write(bytes, bytes.size) else bytes.forEach { write(it.toInt() and 0xFF, 8) }
    }

    // Two prefix bits pick the width: 01 -> 6 bits, 10 -> 14 bits, 11 -> 22 bits.
    fun writeValue(value: Int) = when {
        value < 0 -> throw IllegalArgumentException("Negative value: $value")
        value < (1 shl 6) -> { write(0b01, 2); write(value, 6) }
        value < (1 shl 14) -> { write(0b10, 2); write(value, 14) }
        value < (1 shl 22) -> { write(0b11, 2); write(value, 22) }
        else -> throw IllegalArgumentException("Value too large: $value")
    }

    fun writeLength(length: Int) = writeValue(length)

    fun flush() {
        if (bitCount > 0) write(0, 8 - bitCount)
        buffer.flush()
    }
}
