/*
 * Runs one Bluetooth LE scan as a cold Flow of results. Each collection first tears down any
 * earlier scan. It then checks adapter power and, on older SDKs, location providers and
 * permission. Next it registers a state receiver and a scan callback and starts the scanner. Found
 * devices arrive as Success values, and every failure arrives as a Failure on the same channel.
 * The receiver and callback live in shared fields so stopScanning can release them when the
 * collector cancels or a new scan begins, which means only one scan is tracked at a time.
 */
package app.protocol

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.result.SidewalkResult
import app.device.DeviceSdk
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import app.error.ScanErrorReason

class BeaconScanner(
    private val context: Context,
    private val logger: SidewalkLogging
) {
    /**
     * The adapter is looked up on first access, which happens when a flow is first collected, not
     * when the scanner is built.
     */
    private val bluetoothAdapterLazy: Lazy<BluetoothAdapter> = lazy {
        val bluetoothManager: BluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    private val locationManager: LocationManager by lazy {
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }

    /**
     * Both fields are shared by every scan call, so a second collection overwrites what the first
     * one stored.
     */
    private var receiver: BluetoothStateReceiver? = null
    private var scanCallback: ScanResultCallback? = null

    @ExperimentalCoroutinesApi
    fun scan(
        scanFilter: ScanFilter,
        scanSettings: ScanSettings
    ): Flow<SidewalkResult<ScannedDevice>> =
        channelFlow {
            // Releases any previous receiver and callback before the fields are replaced, so an
            // older scan is stopped rather than leaked.
            stopScanning()
            if (!bluetoothAdapterLazy.value.isEnabled) {
                logger.log(SidewalkLogLevel.ERROR, "Scan failed because of power off.")
                reportError(this, ScanErrorReason.PowerOff)
                // Returning ends the channelFlow block, which closes the channel, so the collector
                // sees exactly one Failure and then completion.
                return@channelFlow
            }
            // Below API 31 the scan also depends on location providers and the location permission.
            if (DeviceSdk.sdkInt < Build.VERSION_CODES.S) {
                // A provider that is absent from this set is skipped; only a present but disabled
                // provider fails the scan. For example, a device with no "gps" provider passes the
                // first check.
                val providers = locationManager.allProviders.toSet()
                if (providers.contains("gps") && !locationManager.isProviderEnabled("gps")) {
                    logger.log(SidewalkLogLevel.ERROR, "Scan failed because of GPS disabled.")
                    reportError(this, ScanErrorReason.GpsDisabled)
                    return@channelFlow
                }
                if (providers.contains("network") && !locationManager.isProviderEnabled("network")) {
                    logger.log(
                        SidewalkLogLevel.ERROR,
                        "Scan failed because of network provider disabled."
                    )
                    reportError(this, ScanErrorReason.NetworkDisabled)
                    return@channelFlow
                }
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    logger.log(
                        SidewalkLogLevel.ERROR,
                        "Scan failed because ACCESS_FINE_LOCATION permission is not granted."
                    )
                    reportError(this, ScanErrorReason.PermissionDenied)
                    return@channelFlow
                }
            }

            // The receiver reports state changes as Failures but does not stop the scan; the flow
            // keeps running until it is cancelled.
            receiver = BluetoothStateReceiver(logger) { reason ->
                reportError(this, reason)
            }
            context.registerReceiver(receiver, IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(LocationManager.MODE_CHANGED_ACTION)
            })

            // trySend never suspends, so the scanner's callback never blocks; a value the channel
            // cannot accept at that moment is not delivered.
            val onDeviceFound: (ScannedDevice) -> Unit = { trySend(SidewalkResult.Success(it)) }
            // Per-result failures share the channel with successes, so one bad beacon does not end
            // the flow.
            val onScanFailure: (Throwable) -> Unit = { reportError(this, it) }

            val newScanCallback = ScanResultCallback(logger, onDeviceFound, onScanFailure)
            // Stored before startScan so that stopScanning, from awaitClose or a later scan, can
            // pass the same instance to stopScan.
            scanCallback = newScanCallback

            logger.log(SidewalkLogLevel.INFO, "Start scan with filter=$scanFilter")
            BluetoothLeScannerCompat.getScanner()
                .startScan(listOf(scanFilter), scanSettings, newScanCallback)

            // Keeps the producer suspended until the collector cancels, then stops the scan and
            // unregisters the receiver, unless a later scan has already replaced them.
            awaitClose {
                logger.log(SidewalkLogLevel.INFO, "Stop scan.")
                if (scanCallback === newScanCallback) stopScanning()
            }
        }

    /**
     * Wraps any error as a Failure without suspending; it is also used as the receiver's and
     * callback's error sink.
     */
    fun reportError(sendChannel: SendChannel<SidewalkResult<ScannedDevice>>, error: Throwable) {
        sendChannel.trySend(SidewalkResult.Failure(error))
    }

    /**
     * Safe to call repeatedly: each part is skipped when its field is already null, and both
     * fields end up null.
     */
    fun stopScanning() {
        receiver?.let {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // logged and ignored so the scanner is still stopped.
            try {
                context.unregisterReceiver(it)
            } catch (e: Throwable) {
                logger.log(SidewalkLogLevel.INFO, "Ignore unregisterReceiver error, e=$e")
            }
        }
        receiver = null

        scanCallback?.let {
            BluetoothLeScannerCompat.getScanner().stopScan(it)
        }
        scanCallback = null
    }
}
