/*
 * Supplier whose result is SidewalkAuth.toAccessoryError applied to its throwable.
 */
package app.auth

import app.device.SidewalkAuth

class ExceptionFailureKilo(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toAccessoryError(throwable)
}
