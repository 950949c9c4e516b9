/*
 * Wraps header bytes, and type is always 0 for every subclass.
 */
package app.sort

internal sealed class Header2(val payload: ByteArray) {
    val type = 0

    class DefaultHeader(src: ByteArray) : Header2(src)
}
