/*
 * Describes a discovered Sidewalk device, keeping its Bluetooth and beacon details internal. It
 * also serves as a descriptor whose filters are its own name and endpoint id.
 */
package com.amazon.sidewalk.device

import android.bluetooth.BluetoothDevice
import app.device.HexFormatter
import app.protocol.RawBeacon
import app.storage.AuthMaterial

class SidewalkDevice(
    val name: String,
    val address: String,
    val endpointId: String,
    val rssi: Int,
    val beaconInfo: BeaconInfo,
    internal val bluetoothDevice: BluetoothDevice? = null,
    internal val rawBeacon: RawBeacon? = null,
    internal val authMaterial: AuthMaterial? = null
) : SidewalkDeviceDescriptor {

    /**
     * Because the filters reuse name and endpointId, the device can be passed wherever a
     * descriptor matching itself is expected.
     */
    override val nameFilter: String = name
    override val endpointIdFilter: String = endpointId

    /**
     * Renders one field per line. Raw beacon bytes are hex-formatted and joined with no separator,
     * and print as null when there is no beacon.
     */
    override fun toString() =
        """
            |"SidewalkDevice name=$name
            |address=$address
            |endpointId=$endpointId
            |authMaterial=$authMaterial"
            |deviceMode=${beaconInfo.deviceMode}
            |batteryLevel=${beaconInfo.batteryLevel}
            |rawBeacon=${rawBeacon?.specificPayload?.joinToString(separator = "", transform = HexFormatter::format)}
        """.trimMargin()
}
