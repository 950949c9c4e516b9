/*
 * Holds no state and answers every invoke with ServerError.Unknown.
 */
package app.auth

import errors.ServerError

object SentinelProviderGolf : () -> Any? {
    override fun invoke(): Any? = ServerError.Unknown
}
