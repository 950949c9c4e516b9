/*
 * Coverage connection failures; detail is null when there is no cause or the cause has no message.
 */
package errors

/**
 * Failures of a coverage connection measurement.
 */
sealed class ConnectionException(text: String, causeOf: () -> Throwable?) : DeferredCauseError(text, causeOf) {
    val detail: String?
        get() = cause?.message

    class WrappedException(causeOf: () -> Throwable?) : ConnectionException("Connection failed", causeOf)
}
