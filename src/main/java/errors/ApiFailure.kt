/*
 * Gives each deregistration step its own failure type, each built from step text and a cause
 * supplier for DeferredCauseError.
 */
package errors

/**
 * Deregistration failures, one per step; [detail] names the step and the cause.
 */
sealed class ApiFailure(step: String, causeOf: () -> Throwable?) : DeferredCauseError(step, causeOf) {
    /**
     * Equals message, so it is the step text plus the cause's message or class name, e.g. "Write
     * RESET command failed: IOException".
     */
    val detail: String
        get() = message

    class UnregisterError(causeOf: () -> Throwable?) : ApiFailure("Request unregisterEdgeDevice failed", causeOf)
    class UnregisterNoResetError(causeOf: () -> Throwable?) : ApiFailure("Request unregisterEdgeDevice(false, false) failed", causeOf)
    class ConnectError(causeOf: () -> Throwable?) : ApiFailure("Scan or connect device failed", causeOf)
    class ResetWriteError(causeOf: () -> Throwable?) : ApiFailure("Write RESET command failed", causeOf)
    class TruncateError(causeOf: () -> Throwable?) : ApiFailure("Truncate smsn to 5 bytes failed", causeOf)
    class SmsnOobeError(causeOf: () -> Throwable?) : ApiFailure("Device isn't in OOBE mode", causeOf)
}
