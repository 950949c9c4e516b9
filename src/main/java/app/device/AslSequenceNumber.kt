/*
 * Hands out sequence numbers over range, wrapping back to its first value; a null start picks a
 * random one. Every range fits the 22-bit varint of the wire.
 */
package app.device

import kotlin.random.Random

class AslSequenceNumber(private val range: IntRange, start: Int? = null) {
    private var current: Int = start ?: Random.nextInt(range.first, range.last + 1)

    init {
        require(!range.isEmpty() && range.first >= 1 && range.last <= 0x3FFFFF) { "Invalid range: $range" }
        require(current in range) { "Start $current outside $range" }
    }

    @Synchronized
    fun next(): Int = current.also { current = if (it >= range.last) range.first else it + 1 }

    companion object {
        val range: IntRange = 1..0x3FFF
        val flexRange: IntRange = 1..0x3FFFFF
        val timeSyncRange: IntRange = 1..0xFFFF

        fun defaultRange(): IntRange = range
    }
}
