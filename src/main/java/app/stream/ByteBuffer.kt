/*
 * Reads a byte array through a cursor; each read copies only what was asked for.
 */
package app.stream

class ByteBuffer(private val bytes: ByteArray) : AsyncReader {
    private var position = 0

    fun remaining(): Int = bytes.size - position

    override suspend fun read(buf: ByteArray, offset: Int, length: Int): Int {
        if (remaining() == 0) return -1
        val count = minOf(length, remaining())
        bytes.copyInto(buf, offset, position, position + count)
        position += count
        return count
    }
}
