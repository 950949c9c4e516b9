/*
 * Scans over Bluetooth LE for advertisements carrying the Alexa service UUID, and turns the
 * scanner's result stream into either device scan records or per-device auth sync outcomes. Both
 * public flows build the same service-UUID filter and the settings from scanSettings. They drop
 * failures whose exception is an IgnorableError, rethrow any other failure into the collector, and
 * skip beacons flagged as in-progress registrations. scanAccessories maps what remains to
 * RawDeviceScan, while syncAuthMaterials also passes each beacon to a SidewalkAuthRepository first,
 * logging a failed sync, and then emits the same RawDeviceScan.
 */
package app.protocol

import android.content.Context
import android.os.ParcelUuid
import app.device.AlexaUuids
import app.storage.SidewalkAuthRepository
import app.storage.StorageManager
import cloudapi.HaloService
import com.amazon.sidewalk.NetworkEnvironment
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.haloUrl
import com.amazon.sidewalk.result.SidewalkResult
import errors.SidewalkErrors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/**
 * Handles scanning for nearby Sidewalk accessories and creating devices records.
 */
class AccessoryScanRepository(
    private val context: Context,
    private val logger: SidewalkLogging,
    private val accessoryScanner: BeaconScanner,
) {
    /**
     * Builds a default BeaconScanner from the same context and logger, so callers supply only
     * those two values, while the primary constructor lets a scanner be injected.
     */
    constructor(context: Context, logger: SidewalkLogging) : this(
        context = context,
        logger = logger,
        accessoryScanner = BeaconScanner(
            context = context,
            logger = logger,
        ),
    )

    fun scanAccessories(): Flow<RawDeviceScan> {
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(AlexaUuids.ALEXA_SERVICE))
            .build()
        val scannerSettings = scanSettings()

        // Ignorable failures are filtered before the map step, so that step throws only for other
        // failures, and such a throw ends the flow for its collector.
        return accessoryScanner
            .scan(scanFilter, scannerSettings)
            .filter {
                // If the error is an IgnorableError, ignore it.
                it !is SidewalkResult.Failure || it.exception !is SidewalkErrors.IgnorableError
            }
            .map {
                // If the result is an error other than an IgnorableError, just re-throw the error. We can't handle it here.
                when (it) {
                    is SidewalkResult.Failure -> throw it.exception!!
                    is SidewalkResult.Success -> it.value
                }
            }
            .filter {
                // If this beacon is an in-progress registration beacon, ignore it.
                !it.rawBeacon.isInProgressRegistrationBeacon()
            }.map {
                // Only the name, raw beacon and RSSI of each remaining scan are kept.
                RawDeviceScan(it.name, it.rawBeacon, it.rssi)
            }
    }

    /**
     * Balanced power mode with first-match callbacks and aggressive matching on a single
     * advertisement; a report delay of 0 delivers each result at once instead of batching them.
     */
    fun scanSettings(): ScanSettings {
        return ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setReportDelay(0L)
            .build()
    }

    /**
     * Default arguments are evaluated on each call that omits them, so the halo service is built
     * from the environment's halo URL and then fed into the default syncer, which gets a fresh
     * StorageManager.
     */
    fun syncAuthMaterials(
        authProvider: SidewalkAuthProvider,
        environment: NetworkEnvironment,
        haloService: HaloService = HaloService.createService(context, environment.haloUrl()),
        authMaterialsSyncer: SidewalkAuthRepository = SidewalkAuthRepository(
            context = context,
            service = haloService,
            authProvider = authProvider,
            logger = logger,
            storageManager = StorageManager(context),
        ),
    ): Flow<RawDeviceScan> {
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(AlexaUuids.ALEXA_SERVICE))
            .build()
        val scannerSettings = scanSettings()

        // Same steps as scanAccessories, but error and registration filtering go through the
        // filterIgnorableErrors and filterForAvailableDevices extensions.
        return accessoryScanner
            .scan(scanFilter, scannerSettings)
            .filterIgnorableErrors()
            .map {
                // Any remaining failure is re-thrown.
                when (it) {
                    is SidewalkResult.Failure -> throw it.exception!!
                    is SidewalkResult.Success -> it.value
                }
            }
            .filterForAvailableDevices()
            .map { device ->
                // Sync using raw beacon. The sync call is an extension in SidewalkAuthRepository's
                // scope, reached through with; a failure is only logged, so every device is emitted.
                with(authMaterialsSyncer) {
                    device.rawBeacon.syncAuthMaterials()
                }.onFailure { logger.log(SidewalkLogLevel.INFO, "sync failed, e=$it") }
                RawDeviceScan(device.name, device.rawBeacon, device.rssi)
            }
    }
}
