/*
 * On each invoke, maps the held throwable through SidewalkAuth.toRequestError instead.
 */
package app.auth

import app.device.SidewalkAuth

class PendingFailureAlpha(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toRequestError(throwable)
}
