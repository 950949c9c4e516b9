package app.device

import java.util.UUID

/**
 * The service UUID Sidewalk devices advertise, and the scan timeouts.
 */
object AlexaUuids {
    const val ALEXA_SERVICE_16: Int = 0xFE03

    val ALEXA_SERVICE: UUID = UUID.fromString("0000FE03-0000-1000-8000-00805F9B34FB")

    /** GATT characteristic of ALEXA_SERVICE the phone writes AMA frames to. */
    val WRITE_CHARACTERISTIC: UUID = UUID.fromString("74A9B1E0-7C57-4A2B-9F4C-2B1C0E5F0001")

    /** GATT characteristic of ALEXA_SERVICE the phone reads and gets AMA frames notified on. */
    val READ_CHARACTERISTIC: UUID = UUID.fromString("74A9B1E0-7C57-4A2B-9F4C-2B1C0E5F0002")

    /** How long a device lookup scans before giving up, in milliseconds. */
    const val SCAN_TIMEOUT: Long = 10_000L

    const val PING_TIMEOUT_MS: Long = 1_000L
}
