package app.error

import errors.DeferredCauseError

/**
 * Failures of a cloud request: token, network, HTTP status or response body.
 */
sealed class ApiException(text: String, causeOf: () -> Throwable? = { null }) : DeferredCauseError(text, causeOf) {
    /** The cause is always an errors.ServerError. */
    class ServerReported(causeOf: () -> Throwable?) : ApiException("The cloud reported an error", causeOf)

    class NetworkError(causeOf: () -> Throwable?) : ApiException("Network error", causeOf)

    class EmptyBodyException(causeOf: () -> Throwable?) : ApiException("Unusable response body", causeOf)

    class AuthFailed(causeOf: () -> Throwable?) : ApiException("Auth token request failed", causeOf)

    object Timeout : ApiException("Auth token request timed out")

    object Unauthorized : ApiException("The auth token was rejected")

    class HttpException(causeOf: () -> Throwable?) : ApiException("HTTP request failed", causeOf)
}
