/*
 * Stateless supplier; every invoke returns ServerError.CloudUnavailable rather than NotRecognized.
 */
package app.auth

import errors.ServerError

object FallbackSentinelProvider : () -> Any? {
    override fun invoke(): Any? = ServerError.CloudUnavailable
}
