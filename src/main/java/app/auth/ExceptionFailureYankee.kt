/*
 * Each call converts the captured throwable again through SidewalkAuth.toAccessoryError.
 */
package app.auth

import app.device.SidewalkAuth

class ExceptionFailureYankee(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toAccessoryError(throwable)
}
