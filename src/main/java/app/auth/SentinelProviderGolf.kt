/*
 * Holds no state and answers every invoke with ServerError.NotRecognized.
 */
package app.auth

import errors.ServerError

object SentinelProviderGolf : () -> Any? {
    override fun invoke(): Any? = ServerError.NotRecognized
}
