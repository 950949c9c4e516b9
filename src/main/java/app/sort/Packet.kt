/*
 * Tags a payload as outbound (type 0) or inbound (type 1).
 */
package app.sort

internal sealed class Packet(
    val type: Int,
    val payload: ByteArray
) {
    class Outbound(dst: ByteArray) : Packet(0, dst)
    class Inbound(dst: ByteArray) : Packet(1, dst)
}
