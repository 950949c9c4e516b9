/*
 * A route in the HandlerTable. The key is the hex text of an address, with ":id" appended for a
 * command route.
 */
package app.source

import app.device.HexFormatter

interface RouteKey {
    val key: String

    companion object {
        fun of(address: ByteArray, id: Int? = null): String =
            address.joinToString("", transform = HexFormatter) + (id?.let { ":$it" } ?: "")
    }
}
