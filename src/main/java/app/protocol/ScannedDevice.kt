/*
 * Carries a scan hit's name, Bluetooth device, decoded beacon and signal strength.
 */
package app.protocol

import android.bluetooth.BluetoothDevice

class ScannedDevice(
    val name: String,
    val bluetoothDevice: BluetoothDevice,
    val rawBeacon: RawBeacon,
    val rssi: Int
)
