/*
 * Route keys of the session's HandlerTable: a destination address, an address plus a coverage
 * command id, the halo message route (address with byte 0x0B appended) and the default ASL route.
 */
package app.coverage

import app.source.DefaultProvider
import app.source.RouteKey

class DestinationRoute(address: ByteArray) : RouteKey {
    override val key: String = RouteKey.of(address)
}

class CommandRoute(address: ByteArray, id: Int) : RouteKey {
    override val key: String = RouteKey.of(address, id)
}

class HaloRoute(address: ByteArray) : RouteKey {
    override val key: String = RouteKey.of(address + 0x0B.toByte())
}

object AslRoute : RouteKey {
    override val key: String = DefaultProvider.instance.invoke()
}
