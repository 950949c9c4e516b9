/*
 * Holds the decoded fields of one beacon, with value equality. The payload byte array is compared
 * through its hex string, because arrays compare by identity, and the format version is compared
 * by its name.
 */
package app.protocol

import app.device.HexFormatter
import java.util.Objects

class RawBeacon(
    val advFormatVersion: ProtocolName,
    val version: Int,
    val batteryLevel: Int,
    val deviceMode: Int,
    val counter: Int,
    val frameIndicator: Int,
    val txId: String,
    val specificPayload: ByteArray
) {
    /**
     * Mode 1 is the same code that toSidewalkDevice maps to OOBE.
     */
    fun isOobe(): Boolean = deviceMode == 1

    /**
     * Still OOBE but already advertising a cloud tx id; an idle OOBE device advertises frame
     * indicator 2 with its smsn.
     */
    fun isInProgressRegistrationBeacon(): Boolean = deviceMode == 1 && frameIndicator != 2

    /** After a factory reset the device advertises in OOBE mode. */
    fun isResetMode(): Boolean = isOobe()

    fun isRegistered(): Boolean = !isOobe()

    override fun equals(other: Any?): Boolean =
        when (other) {
            !is RawBeacon -> false
            else -> other.advFormatVersion.name == advFormatVersion.name
                    && other.version == version
                    && other.batteryLevel == batteryLevel
                    && other.deviceMode == deviceMode
                    && other.counter == counter
                    && other.frameIndicator == frameIndicator
                    && other.txId == txId
                    && other.specificPayload.joinToString("", transform = HexFormatter) ==
                    specificPayload.joinToString("", transform = HexFormatter)
        }

    override fun hashCode(): Int {
        return Objects.hash(
            advFormatVersion.name,
            version,
            batteryLevel,
            deviceMode,
            counter,
            frameIndicator,
            txId,
            specificPayload.joinToString("", transform = HexFormatter)
        )
    }
}
