package app.protocol

/**
 * A scan hit reduced to what foreign scans report: name, decoded beacon and signal strength.
 */
data class RawDeviceScan(
    val name: String,
    val rawBeacon: RawBeacon,
    val rssi: Int
)
