/*
 * Each reason is a singleton with a fixed message, so callers can match it with `is` in a when or
 * compare it with ==.
 */
package app.error

/**
 * Why a BLE scan cannot run.
 */
sealed class ScanErrorReason(message: String) : Throwable(message) {
    object PowerOff : ScanErrorReason("Bluetooth is powered off")
    object GpsDisabled : ScanErrorReason("GPS location provider is disabled")
    object NetworkDisabled : ScanErrorReason("Network location provider is disabled")
    object PermissionDenied : ScanErrorReason("Scan permission is not granted")
    object FirmwareTooOld : ScanErrorReason("The device firmware is too old")
}
