/*
 * Holds one discovered peripheral and converts it to the SDK's SidewalkDevice, turning the numeric
 * beacon codes into enum values. The endpointId and smsn values are copied from the auth material
 * when the object is built. Equality is based on identity and beacon data, not signal strength.
 */
package app.protocol

import android.bluetooth.BluetoothDevice
import com.amazon.sidewalk.device.BeaconInfo
import com.amazon.sidewalk.device.SidewalkDevice
import app.storage.AuthMaterial
import java.util.Objects

class PeripheralDevice(
    val name: String,
    val rssi: Int,
    val bluetoothDevice: BluetoothDevice,
    val rawBeacon: RawBeacon,
    private val authMaterial: AuthMaterial
) {
    val endpointId: String = authMaterial.deviceRef
    val smsn: String = authMaterial.smsn

    fun toSidewalkDevice(): SidewalkDevice {
        // Codes 0 to 2 map directly; any other value, such as 3 or -1, becomes Reserved instead of
        // failing.
        val deviceMode = when (rawBeacon.deviceMode) {
            0 -> BeaconInfo.DeviceMode.Normal
            1 -> BeaconInfo.DeviceMode.OOBE
            2 -> BeaconInfo.DeviceMode.ConnectionRequest
            else -> BeaconInfo.DeviceMode.Reserved
        }

        // Uses the same scheme: 0, 1 and 2 map to Critical, Low and Normal, and anything else maps
        // to Reserved.
        val batteryLevel = when (rawBeacon.batteryLevel) {
            0 -> BeaconInfo.BatteryLevel.Critical
            1 -> BeaconInfo.BatteryLevel.Low
            2 -> BeaconInfo.BatteryLevel.Normal
            else -> BeaconInfo.BatteryLevel.Reserved
        }

        return SidewalkDevice(
            name,
            bluetoothDevice.address,
            endpointId,
            rssi,
            BeaconInfo(
                deviceMode,
                batteryLevel
            ),
            bluetoothDevice,
            rawBeacon,
            authMaterial
        )
    }

    override fun toString(): String {
        return """
            |"Peripheral device name=$name
            |address=${bluetoothDevice.address}
            |deviceMode=${rawBeacon.deviceMode}
            |frameIndicator=${rawBeacon.frameIndicator}
            |txId=${rawBeacon.txId}
        """.trimMargin()
    }

    /**
     * rssi and smsn are left out, so two readings that differ only in signal strength compare
     * equal. hashCode uses the same four fields to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        when (other) {
            !is PeripheralDevice -> false
            else -> other.name == name
                    && other.bluetoothDevice == bluetoothDevice
                    && other.endpointId == endpointId
                    && other.rawBeacon == rawBeacon
        }

    override fun hashCode(): Int {
        return Objects.hash(name, bluetoothDevice, endpointId, rawBeacon)
    }
}
