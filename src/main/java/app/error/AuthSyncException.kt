/*
 * Each subclass puts the values that failed the lookup into its message; only FetchFailed has a
 * cause, built lazily by its lambda.
 */
package app.error

import errors.DeferredCauseError

/**
 * Failures while finding or syncing the auth material for a beacon.
 */
sealed class AuthSyncException(text: String, causeOf: () -> Throwable? = { null }) : DeferredCauseError(text, causeOf) {
    // txId and frameIndicator stay readable as fields, not just in the message.
    class NoTxIdFound(val txId: String, val frameIndicator: Int) : AuthSyncException("No auth material for txId=$txId, frameIndicator=$frameIndicator")

    class NoTxIdBefore(val deviceTime: Long) : AuthSyncException("No auth material valid before deviceTime=$deviceTime")

    class FetchFailed(causeOf: () -> Throwable?) : AuthSyncException("Fetching auth materials failed", causeOf)
}
