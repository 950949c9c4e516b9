/*
 * Each call converts the captured throwable again through SidewalkAuth.toRequestError.
 */
package app.auth

import app.device.SidewalkAuth

class PendingFailureFoxtrot(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toRequestError(throwable)
}
