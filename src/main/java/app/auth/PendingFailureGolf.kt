/*
 * Supplier whose result is SidewalkAuth.toRequestError applied to its throwable.
 */
package app.auth

import app.device.SidewalkAuth

class PendingFailureGolf(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toRequestError(throwable)
}
