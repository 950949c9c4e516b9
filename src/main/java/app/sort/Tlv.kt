/*
 * One header field: type and value, encoded as type u8 | length u8 | value.
 */
package app.sort

import app.device.HexFormatter

class Tlv(@JvmField val type: Int, @JvmField val value: ByteArray) {
    @JvmField
    val sortKey: Int = type

    init {
        require(type in 0..0xFF) { "Invalid field type: $type" }
        require(value.size <= 0xFF) { "Field $type too long: ${value.size}" }
    }

    fun encode(): ByteArray = byteArrayOf(type.toByte(), value.size.toByte()) + value

    override fun toString(): String = "type=$type, value=${value.joinToString("", transform = HexFormatter)}"
}
