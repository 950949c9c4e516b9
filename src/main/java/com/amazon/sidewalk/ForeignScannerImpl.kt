/*
 * Turns an accessory scan repository into a device scanning API that returns either a Flow or a
 * callback. The Flow version chooses plain or authenticated scanning, wraps each raw scan as a
 * success, and turns known scan errors into failures. The callback version collects that Flow in
 * its own coroutine, passes each result to the callback on a second context, and returns a handle
 * that cancels the coroutine.
 */
package com.amazon.sidewalk

import android.content.Context

import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.ForeignSidewalkDevice
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult

import java.util.logging.Level
import java.util.logging.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map

import app.error.ScanErrorReason

import app.protocol.AccessoryScanRepository
import app.protocol.RawDeviceScan

/**
 * Default arguments are evaluated in order, so sdkLogger exists before logger is built, and logger
 * exists before the repository that shares it.
 */
class ForeignScannerImpl(
    private val context: Context,
    private val environment: NetworkEnvironment,
    private val sdkLogger: Logger = Logger.getLogger("SidewalkForeignScanner"),
    private val logger: SidewalkLogging = SidewalkLogging { sidewalkLogLevel, message ->
        // Debug messages are dropped; the rest goes to the SDK logger and the registered logger, if any
        if (sidewalkLogLevel !is SidewalkLogLevel.DEBUG) {
            // Only ERROR maps to SEVERE, and every other non-debug level is logged at INFO.
            sdkLogger.log(
                when (sidewalkLogLevel) {
                    is SidewalkLogLevel.ERROR -> Level.SEVERE
                    else -> Level.INFO
                },
                message
            )
            // When no global logger is registered, the ?. call skips forwarding, so only sdkLogger
            // gets the message.
            SidewalkImpl.logger?.log(sidewalkLogLevel, message)
        }
    },
    private val stalkerScanner: AccessoryScanRepository = AccessoryScanRepository(context, logger)
) {

    /**
     * Scans continuously for Foreign Sidewalk Devices ( end devices ) and streams discoveries through a Flow.
     * Scanning will continue to occur even after a matching device is seen.
     * Scanning will stop if the Flow is cancelled.
     * Support for Flow operations such as [Flow.map], [Flow.filter], and [Flow.flowOn] are available.
     * @param authProvider Used to determine if and what authentication to perform during device discovery.
     * @return A Flow that emits discovered devices or errors.
     */
    fun scan(authProvider: SidewalkAuthProvider? = null): Flow<SidewalkResult<ForeignSidewalkDevice>> = when (authProvider) {
        // Both branches must yield RawDeviceScan items for the map below, which keeps only the
        // txId from the second component.
        null -> stalkerScanner.scanAccessories()
        else -> stalkerScanner.syncAuthMaterials(authProvider, environment)
    }.map<RawDeviceScan, SidewalkResult<ForeignSidewalkDevice>> { (name, rawBeacon, rssi) ->
        SidewalkResult.Success(ForeignSidewalkDevice(name, rawBeacon.txId, rssi))
    }.catch { error ->
        logger.log(SidewalkLogLevel.ERROR, "Stalker scan failed, e=$error")
        // Once catch runs, the upstream has ended, so at most one Failure is emitted before
        // completion. For example, PowerOff becomes BluetoothPoweredOff, while an unlisted error
        // maps to null and the Flow completes after only logging it.
        when (error) {
            is ScanErrorReason.PowerOff -> SidewalkError.BluetoothPoweredOff
            is ScanErrorReason.GpsDisabled -> SidewalkError.GpsDisabled
            is ScanErrorReason.NetworkDisabled -> SidewalkError.NetworkLocationDisabled
            is ScanErrorReason.PermissionDenied -> SidewalkError.FineLocationPermissionDenied
            else -> null
        }?.let {
            // Emitting from catch sends the failure downstream in place of the thrown error.
            emit(SidewalkResult.Failure(it))
        }
    }

    /**
     * Scans continuously for Foreign Sidewalk Devices ( end devices ) and streams discoveries to the provided callback.
     * Scanning will continue to occur even after a matching device is seen.
     * You can stop the scan by calling [SidewalkCancellable.cancel] on the returned [SidewalkCancellable].
     * @param authProvider Used to determine if and what authentication to perform during device discovery.
     * @param scanContext The coroutine context for the scanner. This is [Dispatchers.IO] by default.
     * @param resultContext The coroutine context for the callback. This is the main thread by default.
     * @param callback Returns all discovered Foreign Sidewalk Devices ( end devices )
     * @return A [SidewalkCancellable] that can be used to stop the scan
     */
    fun scan(
        authProvider: SidewalkAuthProvider? = null,
        scanContext: CoroutineContext = Dispatchers.IO,
        resultContext: CoroutineContext = Dispatchers.Main,
        callback: (SidewalkResult<ForeignSidewalkDevice>) -> Unit
    ): SidewalkCancellable {
        // Each call makes a new scope that no lifecycle owns, so the returned cancellable is the
        // only way to stop it.
        return CoroutineScope(scanContext).launch {
            // This resolves to the Flow overload, because the callback overload has no default for
            // callback.
            scan(authProvider).collect {
                // Collection waits for each callback to return, so results arrive in order and
                // scanning does not run ahead of delivery.
                withContext(resultContext) {
                    callback(it)
                }
            }
        }.let { job ->
            SidewalkCancellable { job.cancel() }
        }
    }
}
