/*
 * Reads header field values as big-endian unsigned integers.
 */
package app.sort

object FrameParser {
    fun parseInt(bytes: ByteArray): Int {
        require(bytes.size <= 4) { "Field too long for an int: ${bytes.size}" }
        return bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
    }
}
