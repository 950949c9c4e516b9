/*
 * Stateless supplier; every invoke returns ServerError.Unavailable rather than Unknown.
 */
package app.auth

import errors.ServerError

object FallbackSentinelProvider : () -> Any? {
    override fun invoke(): Any? = ServerError.Unavailable
}
