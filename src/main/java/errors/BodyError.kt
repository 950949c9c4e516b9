package errors

import app.device.ParseFailure

/**
 * Why a response body could not be used; the cause of ApiException.EmptyBodyException.
 */
sealed class BodyError(message: String) : Throwable(message) {
    object Empty : BodyError("The response body is empty")

    class ParseFailed(val failure: ParseFailure) : BodyError("The response body could not be parsed: ${failure.error.message ?: failure.error}")
}
