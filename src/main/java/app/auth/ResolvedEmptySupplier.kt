/*
 * Takes no throwable; each invoke passes BodyError.Empty to SidewalkAuth.toRequestError.
 */
package app.auth

import app.device.SidewalkAuth
import errors.BodyError

object ResolvedEmptySupplier : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toRequestError(BodyError.Empty)
}
