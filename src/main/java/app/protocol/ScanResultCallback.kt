package app.protocol

import app.device.AlexaUuids
import app.device.HexFormatter
import com.amazon.sidewalk.SidewalkLogging
import errors.SidewalkErrors
import kotlinx.coroutines.runBlocking
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/**
 * Receives the scanner's results, parses each beacon and hands it to a ScanResultProcessor, which
 * reads the members below.
 *
 * Manufacturer data layout (after the company id): advFormatVersion, version, batteryLevel,
 * deviceMode, counter, frameIndicator (one unsigned byte each), a 5-byte txId, then the
 * device-specific payload.
 */
class ScanResultCallback(
    val logger: SidewalkLogging,
    val deviceFoundHandler: (ScannedDevice) -> Unit,
    val scanFailureHandler: (Throwable) -> Unit
) : ScanCallback() {
    /** Results already reported, keyed by MAC address. */
    val seenDevices: MutableMap<String, ScanResult> = HashMap()

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // A lost match is not a new sighting.
        if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) return
        // process() never suspends, so results are handled one by one in arrival order.
        runBlocking { ScanResultProcessor(this@ScanResultCallback, result).process() }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        scanFailureHandler(IllegalStateException("BLE scan failed, errorCode=$errorCode"))
    }

    /**
     * Decodes a beacon; an advert that is not a valid Sidewalk beacon throws an IgnorableError.
     */
    fun parseResult(result: ScanResult): ScannedDevice {
        val scanRecord = result.scanRecord
        val uuid16 = scanRecord?.serviceUuids?.firstOrNull()
            ?.let { (it.uuid.mostSignificantBits ushr 32).toInt() and 0xFFFF } ?: 0
        if (uuid16 != AlexaUuids.ALEXA_SERVICE_16) {
            throw SidewalkErrors.IgnorableError(InvalidServiceUuidError(uuid16))
        }
        val manufacturerData = scanRecord?.manufacturerSpecificData
        val data = (if (manufacturerData != null && manufacturerData.size() > 0) manufacturerData.valueAt(0) else null)
            ?: throw SidewalkErrors.IgnorableError(MissingManufacturerDataError)
        if (data.size < 11 || data[5].toInt() !in 0..2) {
            throw SidewalkErrors.IgnorableError {
                IllegalArgumentException("Invalid beacon, size=${data.size}, frameIndicator=${data.getOrNull(5)}")
            }
        }
        fun unsignedByte(index: Int) = data[index].toInt() and 0xFF
        val beacon = RawBeacon(
            ProtocolName(unsignedByte(0)),
            unsignedByte(1),
            unsignedByte(2),
            unsignedByte(3),
            unsignedByte(4),
            unsignedByte(5),
            data.copyOfRange(6, 11).joinToString("", transform = HexFormatter),
            data.copyOfRange(11, data.size)
        )
        // getName() needs BLUETOOTH_CONNECT on API 31+, so the advertised name is preferred.
        val name = scanRecord?.deviceName ?: runCatching { result.device.name }.getOrNull() ?: ""
        return ScannedDevice(name, result.device, beacon, result.rssi)
    }
}
