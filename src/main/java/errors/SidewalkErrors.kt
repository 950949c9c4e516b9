package errors

/**
 * Accessory-side failures: BLE link, scan and device mode errors.
 */
sealed class SidewalkErrors(text: String, causeOf: () -> Throwable? = { null }) : DeferredCauseError(text, causeOf) {
    object Disconnected : SidewalkErrors("The BLE link to the device was disconnected")

    class DisconnectedAfterWrite(causeOf: () -> Throwable? = { null }) : SidewalkErrors("The device disconnected after a write", causeOf)

    class BluetoothError(causeOf: () -> Throwable?) : SidewalkErrors("Bluetooth error", causeOf)

    class NotInOobe(causeOf: () -> Throwable?) : SidewalkErrors("Device is not in OOBE mode", causeOf)

    /** Its cause is always a ScanErrorReason. */
    class ScanFailed(causeOf: () -> Throwable?) : SidewalkErrors("Scan failed", causeOf)

    class ConnectError(causeOf: () -> Throwable? = { null }) : SidewalkErrors("BLE connect failed", causeOf)

    object NotFound : SidewalkErrors("No matching device was found")

    class IgnorableError(causeOf: () -> Throwable?) : SidewalkErrors("Ignorable error", causeOf)

    /** A BLE packet could not be read in time or had a bad frame; readers skip it and read again. */
    class BleProtocolException private constructor() : SidewalkErrors("BLE packet read timed out or was malformed") {
        companion object {
            val instance = BleProtocolException()
        }
    }
}
