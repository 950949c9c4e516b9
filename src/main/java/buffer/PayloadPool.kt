/*
 * Keeps up to capacity AES/GCM Cipher instances for reuse; a Cipher is not thread-safe, so each
 * one is lent to a single caller at a time.
 */
package buffer

import javax.crypto.Cipher

class PayloadPool(private val capacity: Int) {
    private val idle = ArrayDeque<Cipher>()

    init {
        require(capacity > 0) { "Invalid capacity: $capacity" }
    }

    fun <T> withCipher(block: (Cipher) -> T): T {
        val cipher = synchronized(idle) { idle.removeLastOrNull() } ?: Cipher.getInstance("AES/GCM/NoPadding")
        try {
            return block(cipher)
        } finally {
            synchronized(idle) { if (idle.size < capacity) idle.addLast(cipher) }
        }
    }
}
