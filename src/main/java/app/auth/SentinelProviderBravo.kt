/*
 * Stateless supplier; every invoke returns the same ServerError.NotRecognized value.
 */
package app.auth

import errors.ServerError

object SentinelProviderBravo : () -> Any? {
    override fun invoke(): Any? = ServerError.NotRecognized
}
