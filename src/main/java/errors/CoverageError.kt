/*
 * Coverage test failures. Each fixed case is a singleton object with a fixed message.
 */
package errors

/**
 * Coverage test failures, mostly from the device's coverage status.
 */
sealed class CoverageError(message: String) : Throwable(message) {
    object CoverageNotConnectedError : CoverageError("The device is not connected")
    object CoverageBusyError : CoverageError("The link is busy")
    object CoverageReturnedError : CoverageError("The device returned an error for the coverage test")
    object CoverageDeniedError : CoverageError("The coverage test was denied")
    object CoverageInvalidIntervalError : CoverageError("The coverage test interval is invalid")
    object CoverageNotSupportedError : CoverageError("The device does not support the coverage test")
    /**
     * The only case that carries data: the raw status number, which also appears in the message.
     */
    class CoverageGenericError(val status: Int) : CoverageError("The coverage test failed with status $status")
}
