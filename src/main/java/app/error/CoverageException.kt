package app.error

import errors.DeferredCauseError

/**
 * Failures while handling a coverage message; [detail] is the cause's message.
 */
sealed class CoverageException(text: String, causeOf: () -> Throwable?) : DeferredCauseError(text, causeOf) {
    val detail: String?
        get() = cause?.message

    class SendFailed(causeOf: () -> Throwable?) : CoverageException("Sending the coverage message failed", causeOf)

    class DecryptionFailure(causeOf: () -> Throwable?) : CoverageException("Decrypting the coverage message failed", causeOf)
}
