/*
 * Defines the closed set of failures the Sidewalk SDK reports, each a Throwable subtype whose
 * user-facing text is built in one place. Callers throw or pass a subtype, and reading message
 * runs a single exhaustive when over its runtime type, so all the wording lives in the base class
 * rather than in each subtype. Subtypes that carry detail hand a string to the base constructor,
 * which keeps it private and only splices it into the matching sentence. MetricsUploadFailed
 * instead exposes counts and a list of errors as public fields.
 */
package com.amazon.sidewalk.errors

/**
 * Because the class is sealed, every subtype is declared here, so the when in message can stay
 * exhaustive without an else. Adding a subtype will not compile until it gets a branch there.
 * underlyingMessage is null for subtypes built with no argument.
 */
sealed class SidewalkError(private val underlyingMessage: String? = null) : Throwable() {
    /**
     * Overrides Throwable's nullable message with a non-null String that is recomputed on every
     * read, so the text is never cached. Branches differ on null detail: some splice
     * underlyingMessage in directly, so AuthTokenFailed(null) reads 'Failed to obtain the auth
     * token with error: null'. Others use the elvis fallback, so DeviceBluetoothError(null) ends
     * in 'error: unknown'.
     */
    override val message: String
        get() = when (this) {
            is SdkVersionTooOld -> "The mobile SDK version is too old and is no longer supported by Sidewalk."
            is FirmwareTooOld -> "The connected device firmware is too old and is no longer supported by Sidewalk."
            is BluetoothPoweredOff -> "Bluetooth is currently powered off."
            is GpsDisabled -> "GPS location provider is disabled."
            is NetworkLocationDisabled -> "Network location provider is disabled."
            is FineLocationPermissionDenied -> "ACCESS_FINE_LOCATION permission is not granted."
            is BluetoothDisconnected -> "The bluetooth connection with the Sidewalk device was disconnected."
            is AuthProviderMissing -> "The SidewalkAuthProviding instance that provides the auth token does not exist."
            is AuthTokenFailed -> "Failed to obtain the auth token with error: $underlyingMessage"
            is AuthTokenTimeout -> "Failed to obtain the auth token timed out."
            is AuthTokenInvalid -> "The auth token is not valid."
            is DeviceRegisteredToOtherUser -> "The Sidewalk device is registered to a different user. Please deregister the device first."
            is DeviceRebootRequired -> "There is an issue with the Sidewalk device. Please reboot the Sidewalk device."
            is DeviceFactoryResetRequired -> "There is an issue with the Sidewalk device. Please factory reset the Sidewalk device."
            is DeviceFatalError -> "There is a fatal issue with the Sidewalk device. Please contact us for help."
            is DeviceNotRecognized -> "The Sidewalk device provided is not recognized by the Sidewalk network."
            is NotInOobeMode -> "Device is not in out-of-box experience mode, error: $underlyingMessage"
            is SidewalkSdkError -> "Sidewalk SDK error: $underlyingMessage"
            is DeviceReturnedError -> "Sidewalk device returned error: $underlyingMessage"
            is CloudError -> "Sidewalk cloud error: $underlyingMessage"
            is CloudReturnedError -> "Sidewalk cloud returned error: $underlyingMessage"
            is NetworkRequestFailed -> "Network request failed with error: $underlyingMessage"
            is DeviceBluetoothError -> "Device bluetooth returned error: ${underlyingMessage ?: "unknown"}"
            is AccessoryDisconnectedAfterWrite -> "The accessory is disconnected after write error: ${underlyingMessage ?: "unknown"}"
            is DecryptionFailed -> "Decryption failed, error: ${underlyingMessage ?: "unknown"}"
            is DeregisterResetFailed -> "De-register succeed on the cloud but failed to reset Sidewalk device, error: ${underlyingMessage ?: "unknown"}"
            is EmptyDeviceDescriptor -> "The device descriptor provided is empty."
            is DeviceNotRegistered -> "The Sidewalk device is not registered."
            is ConnectionBusy -> "Connection is busy, error: : ${underlyingMessage ?: "unknown"}"
            is NoMetricsToUpload -> "No metrics to upload from Sidewalk device."
            is MetricsUploadFailed -> "Failed to upload $uploadedCount out of $expectedCount expected metrics to Sidewalk Metrics Service with error: $errors"
            is OperationNotSupported -> "The Sidewalk device is not supported for the operation. Possible reasons include hardware limitation or other issues."
            is InvalidInput -> "The input provided via public interface is not supported by the operation, error: ${underlyingMessage ?: "unknown"}"
        }

    /**
     * Subtypes without detail are objects, so the same single instance is thrown every time and
     * can be compared with == or matched with is.
     */
    object SdkVersionTooOld : SidewalkError()

    object FirmwareTooOld : SidewalkError()

    object BluetoothPoweredOff : SidewalkError()

    object GpsDisabled : SidewalkError()

    object NetworkLocationDisabled : SidewalkError()

    object FineLocationPermissionDenied : SidewalkError()

    object BluetoothDisconnected : SidewalkError()

    /**
     * Unlike the object subtypes, this is a class with no fields, so each construction makes a new
     * instance with identity equality; match it with is rather than comparing it to another
     * instance.
     */
    class AuthProviderMissing : SidewalkError()

    class AuthTokenFailed(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    object AuthTokenTimeout : SidewalkError()

    object AuthTokenInvalid : SidewalkError()

    object DeviceRegisteredToOtherUser : SidewalkError()

    object DeviceRebootRequired : SidewalkError()

    object DeviceFactoryResetRequired : SidewalkError()

    object DeviceFatalError : SidewalkError()

    object DeviceNotRecognized : SidewalkError()

    class NotInOobeMode(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class SidewalkSdkError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class DeviceReturnedError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class CloudError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class CloudReturnedError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class NetworkRequestFailed(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class DeviceBluetoothError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class AccessoryDisconnectedAfterWrite(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class DecryptionFailed(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    /**
     * Takes a non-null String, so this is the one detail-carrying subtype that cannot be built
     * with null, even though its message branch still has an 'unknown' fallback.
     */
    class DeregisterResetFailed(underlyingMessage: String) : SidewalkError(underlyingMessage)

    object EmptyDeviceDescriptor : SidewalkError()

    object DeviceNotRegistered : SidewalkError()

    class ConnectionBusy(underlyingMessage: String?) : SidewalkError(underlyingMessage)

    class NoMetricsToUpload : SidewalkError()

    /**
     * All three fields have defaults, so MetricsUploadFailed() reports 0 out of 0. With
     * uploadedCount 3, expectedCount 5 and one error, the message reads 'Failed to upload 3 out of
     * 5 expected metrics ... with error: [...]', with the list rendered by its toString.
     */
    class MetricsUploadFailed(
        val uploadedCount: Int = 0,
        val expectedCount: Int = 0,
        val errors: List<Throwable> = listOf()
    ) : SidewalkError()

    object OperationNotSupported : SidewalkError()

    class InvalidInput(underlyingMessage: String?) : SidewalkError(underlyingMessage)
}
