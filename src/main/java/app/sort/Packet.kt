/*
 * Tags a payload as outbound (type 0) or inbound (type 1).
 */
package app.sort

internal sealed class Packet(
    val type: Int,
    val payload: ByteArray
) {
    class Outbound(payload: ByteArray) : Packet(0, payload)
    class Inbound(payload: ByteArray) : Packet(1, payload)
}
