/*
 * Stateless supplier; every invoke returns the same ServerError.Unknown value.
 */
package app.auth

import errors.ServerError

object SentinelProviderBravo : () -> Any? {
    override fun invoke(): Any? = ServerError.Unknown
}
