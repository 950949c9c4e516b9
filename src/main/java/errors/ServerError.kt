/*
 * Cloud-reported errors. Cases with a fixed meaning are objects with built-in messages; the class
 * cases take the server's text as their message.
 */
package errors

/**
 * Errors the Sidewalk cloud reports for a request; the cause of ApiException.ServerReported.
 */
sealed class ServerError(message: String) : Throwable(message) {
    object NotRecognized : ServerError("The device is not recognized by the cloud")
    class Cloud(detail: String) : ServerError(detail)
    class CloudFailed(detail: String) : ServerError(detail)
    object CloudUnavailable : ServerError("The cloud service is unavailable")
    /**
     * SidewalkProxyService.parseResponse throws this for an error found in a 2xx body, carrying
     * the ErrorReport text such as "E1: no". The test below expects that to become
     * DeviceReturnedError.
     */
    class Returned(detail: String) : ServerError(detail)
    class Declined(detail: String) : ServerError(detail)
    class Refused(detail: String) : ServerError(detail)
    class SdkFailed(detail: String) : ServerError(detail)
    class SdkRejected(detail: String) : ServerError(detail)
    object FatalError : ServerError("The device has a fatal error")
    object RebootRequired : ServerError("The device must be rebooted")
    object FactoryResetRequired : ServerError("The device must be factory reset")
    object VersionTooOld : ServerError("The SDK version is too old")
    object FirmwareTooOld : ServerError("The device firmware is too old")
    object RegisteredToOther : ServerError("The device is registered to another user")
}
