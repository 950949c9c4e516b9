/*
 * Growable in-memory byte sink; bytes returns a copy of everything written so far.
 */
package app.stream

import java.io.ByteArrayOutputStream

class Buffer : OutputChannel {
    private val out = ByteArrayOutputStream()

    val bytes: ByteArray
        get() = out.toByteArray()

    override fun write(data: ByteArray, length: Int) {
        out.write(data, 0, length)
    }

    override fun flush() {
        out.flush()
    }
}
