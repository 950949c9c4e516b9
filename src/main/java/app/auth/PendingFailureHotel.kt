/*
 * On each invoke, maps the held throwable through SidewalkAuth.toRequestError.
 */
package app.auth

import app.device.SidewalkAuth

class PendingFailureHotel(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toRequestError(throwable)
}
