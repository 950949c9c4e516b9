/*
 * Routing table of one session: maps each route's key to its handler.
 */
package app.source

class HandlerTable(vararg routes: Pair<RouteKey, Any>) {
    val handlers: Map<String, Any> = routes.associate { (route, handler) -> route.key to handler }

    fun lookup(address: ByteArray, id: Int? = null): Any? = handlers[RouteKey.of(address, id)]
}
