/*
 * On each invoke, turns the held throwable into SidewalkAuth.toAccessoryError's result.
 */
package app.auth

import app.device.SidewalkAuth

class ExceptionFailureEcho(private val throwable: Throwable) : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toAccessoryError(throwable)
}
