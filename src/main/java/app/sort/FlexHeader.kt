/*
 * Wraps header bytes, and type is always 0 for every subclass.
 */
package app.sort

internal sealed class FlexHeader(val payload: ByteArray) {
    val type = 0

    class DefaultHeader(payload: ByteArray) : FlexHeader(payload)
}
