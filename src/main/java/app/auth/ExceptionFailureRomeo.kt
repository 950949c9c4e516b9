/*
 * Defers SidewalkAuth.toAccessoryError on the stored throwable until invoke is called.
 */
package app.auth

import app.device.SidewalkAuth

class ExceptionFailureRomeo(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toAccessoryError(throwable)
}
