/*
 * Stand-in for the BLE accessory (a device, not rebuilt). It attaches at Robolectric's Bluetooth shadows
 * only: it powers the adapter on and hands advertisements to the scanner through the LE scanner shadow.
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

class DeviceStandIn(
    private val context: Context,
    val address: String = "AA:BB:CC:DD:EE:01",
    var name: String = "Dev01",
) {
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter

    fun powerOn() = shadowOf(adapter).setEnabled(true)

    fun powerOff() {
        shadowOf(adapter).setEnabled(false)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The advertisement: a 16-bit service UUID list (0xFE03), manufacturer data (company id, then protocol,
     * version, battery, mode, counter, frame indicator, 5-byte tx id, payload) and the complete name.
     */
    fun advertisement(txId: String, frameIndicator: Int, mode: Int = 0, version: Int = 2, protocol: Int = 1,
                      battery: Int = 2, counter: Int = 5, payload: ByteArray = byteArrayOf()): ByteArray {
        val data = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), protocol.toByte(), version.toByte(), battery.toByte(),
            mode.toByte(), counter.toByte(), frameIndicator.toByte()) + txId.chunked(2).map { it.toInt(16).toByte() } + payload
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 1, 6, 3, 3, 3, 0xFE.toByte(), (data.size + 1).toByte(), 0xFF.toByte()) + data +
            byteArrayOf((nameBytes.size + 1).toByte(), 9) + nameBytes
    }

    /** Advertises [bytes] once with [rssi]: to a running scan, or replayed to the next scan that starts. */
    fun advertise(bytes: ByteArray, rssi: Int = -60) {
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        if (scanner.scanCallbacks.isEmpty()) scanner.addScanResult(result)
        else scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
