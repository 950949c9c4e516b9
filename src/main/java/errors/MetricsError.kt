package errors

/**
 * Failures of a metrics upload.
 */
sealed class MetricsError(message: String) : Throwable(message) {
    class UploadFailed(detail: String) : MetricsError(detail)
    class ConnectionBusy(detail: String) : MetricsError(detail)
}
