/*
 * Takes no throwable; each invoke passes ServerError.Missing to SidewalkAuth.toRequestError.
 */
package app.auth

import app.device.SidewalkAuth
import errors.ServerError

object ResolvedEmptySupplier : () -> Any? {
    override fun invoke(): Any? = SidewalkAuth.toRequestError(ServerError.Missing)
}
