/*
 * Defers SidewalkAuth.toRequestError on the stored throwable until invoke is called.
 */
package app.auth

import app.device.SidewalkAuth

class PendingFailureEcho(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toRequestError(throwable)
}
