/*
 * Holds no state and answers every invoke with ServerError.NotRecognized.
 */
package app.auth

import errors.ServerError

object SentinelProviderCharlie : () -> Any? {
    override fun invoke(): Any? = ServerError.NotRecognized
}
