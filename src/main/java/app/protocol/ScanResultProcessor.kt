/*
 * Handles one scan result for its owning callback. It parses the result, reports each device
 * address only the first time that address is seen, and sends any parse error to the owner's
 * failure handler.
 */
package app.protocol

import com.amazon.sidewalk.SidewalkLogLevel
import no.nordicsemi.android.support.v18.scanner.ScanResult

class ScanResultProcessor(
    private val owner: ScanResultCallback,
    private val result: ScanResult
) {
    suspend fun process() {
        try {
            // Parsing runs before the duplicate check, so an invalid beacon from an address
            // already seen still reports a failure.
            val scannedDevice = owner.parseResult(result)
            val mac = result.device.address
            if (!owner.seenDevices.containsKey(mac)) {
                owner.seenDevices[mac] = result
                owner.logger.log(SidewalkLogLevel.INFO, "found address=$mac")
                owner.deviceFoundHandler(scannedDevice)
            }
        } catch (err: Throwable) {
            owner.logger.log(
                SidewalkLogLevel.INFO,
                "Scan failed because of invalid beacon, error=$err"
            )
            owner.scanFailureHandler(err)
        }
    }
}
