/*
 * Each call converts the captured throwable again through SidewalkAuth.toAccessoryError.
 */
package app.auth

import app.device.SidewalkAuth

class ExceptionFailureQuebec(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toAccessoryError(throwable)
}
