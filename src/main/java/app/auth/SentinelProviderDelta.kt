/*
 * Stateless supplier; every invoke returns the same ServerError.NotRecognized value.
 */
package app.auth

import errors.ServerError

object SentinelProviderDelta : () -> Any? {
    override fun invoke(): Any? = ServerError.NotRecognized
}
