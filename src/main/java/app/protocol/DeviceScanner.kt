/*
 * Scans over Bluetooth LE for accessories advertising the Alexa service and turns the raw results
 * into a stream of PeripheralDevice values. scanDevices builds a scan filter and settings, calls
 * BeaconScanner.scan, then wraps the resulting flow in a fixed chain of private Flow classes.
 * Each Flow class hands a matching FlowCollector upstream, and that collector decides for each
 * value whether to pass it on. Values move in this order: ignorable failures are dropped,
 * successes are unwrapped and other failures thrown, auth material is fetched, the endpointId
 * filter runs, then the smsn filter, then duplicates are removed. The collectors reach back into
 * the enclosing DeviceScanner for its logger and auth repository.
 */
package app.protocol

import android.content.Context
import android.os.ParcelUuid
import app.device.AlexaUuids
import app.error.AuthSyncException
import errors.SidewalkErrors
import app.storage.SidewalkAuthRepository
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class DeviceScanner(
    context: Context,
    private val authMaterialsSyncer: SidewalkAuthRepository,
    private val logger: SidewalkLogging,
    private val accessoryScanner: BeaconScanner
) {
    /**
     * Convenience form that builds its own BeaconScanner from the same context and logger; the
     * primary constructor lets a caller supply one instead.
     */
    constructor(
        context: Context,
        authMaterialsSyncer: SidewalkAuthRepository,
        logger: SidewalkLogging
    ) : this(
        context = context,
        authMaterialsSyncer = authMaterialsSyncer,
        logger = logger,
        accessoryScanner = BeaconScanner(context = context, logger = logger)
    )

    /**
     * Returns a flow of devices that match every given filter, and an empty string disables the
     * filter it belongs to. The scan filter always requires the Alexa service UUID. When
     * nameFilter is set, it is handed to the platform scanner rather than checked in this class.
     */
    @ExperimentalCoroutinesApi
    fun scanDevices(
        nameFilter: String,
        endpointIdFilter: String,
        smsnFilter: String,
        lowLatency: Boolean
    ): Flow<PeripheralDevice> {
        val scanFilter = ScanFilter.Builder()
            .apply { if (nameFilter.isNotEmpty()) setDeviceName(nameFilter) }
            .setServiceUuid(ParcelUuid(AlexaUuids.ALEXA_SERVICE))
            .build()
        // Low latency trades power for speed; otherwise balanced mode is used. With a report delay
        // of zero, every matching advertisement is reported at once, so repeats from one device
        // are expected and are removed at the end of the chain.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(
                if (lowLatency) ScanSettings.SCAN_MODE_LOW_LATENCY
                else ScanSettings.SCAN_MODE_BALANCED
            )
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setReportDelay(0)
            .build()
        // Created once per call and shared by every collection of the returned flow, so a second
        // collection will not re-emit devices the first already produced; membership relies on
        // PeripheralDevice equality.
        val scannedDevices = mutableSetOf<PeripheralDevice>()

        logger.log(
            SidewalkLogLevel.INFO,
            "Start scan with nameFilter=$nameFilter, endpointIdFilter=$endpointIdFilter, smsnFilter=$smsnFilter"
        )

        // Wrapping order matters because each stage only sees what the previous one passed.
        // Example: with endpointIdFilter ABC and an empty smsnFilter, a beacon whose endpointId is
        // abc passes both filters once its auth material has been fetched. It is then emitted only
        // once, however many advertisements it sends.
        return with(accessoryScanner.scan(scanFilter, scanSettings)) {
            FilteredResultFlow(this)
        }.let { filteredResultFlow ->
            SuccessValueFlow(filteredResultFlow)
        }.let { scannedDevicesFlow ->
            AuthMaterialSyncFlow(scannedDevicesFlow, this@DeviceScanner)
        }.let { peripheralDevicesFlow ->
            EndpointIdFilteredFlow(
                peripheralDevicesFlow,
                this@DeviceScanner,
                endpointIdFilter
            )
        }.let { endpointIdFilteredFlow ->
            SmsnFilteredFlow(endpointIdFilteredFlow, smsnFilter)
        }.let { smsnFilteredFlow ->
            DistinctDeviceFlow(smsnFilteredFlow, scannedDevices)
        }
    }

    private class FilteredResultFlow(
        private val flow: Flow<SidewalkResult<ScannedDevice>>
    ) : Flow<SidewalkResult<ScannedDevice>> {
        override suspend fun collect(collector: FlowCollector<SidewalkResult<ScannedDevice>>) {
            flow.collect(FilteredResultCollector(collector))
        }

        private class FilteredResultCollector(
            private val collector: FlowCollector<SidewalkResult<ScannedDevice>>
        ) : FlowCollector<SidewalkResult<ScannedDevice>> {
            override suspend fun emit(value: SidewalkResult<ScannedDevice>) {
                // Only failures whose exception is an IgnorableError are dropped; successes and
                // all other failures pass through so the next stage can throw them.
                val ignorable = value is SidewalkResult.Failure &&
                    value.exception is SidewalkErrors.IgnorableError
                if (!ignorable) {
                    collector.emit(value)
                }
            }
        }
    }

    private class DistinctDeviceFlow(
        private val flow: Flow<PeripheralDevice>,
        private val set: MutableSet<PeripheralDevice>
    ) : Flow<PeripheralDevice> {
        override suspend fun collect(collector: FlowCollector<PeripheralDevice>) {
            flow.collect(DistinctDeviceCollector(collector, set))
        }

        private class DistinctDeviceCollector(
            private val collector: FlowCollector<PeripheralDevice>,
            private val set: MutableSet<PeripheralDevice>
        ) : FlowCollector<PeripheralDevice> {
            override suspend fun emit(value: PeripheralDevice) {
                // alreadySeen is true when the device was already in the set; the add on the next
                // line then changes nothing, and only a first sighting is emitted.
                val alreadySeen = value in set
                set.add(value)
                if (!alreadySeen) {
                    collector.emit(value)
                }
            }
        }
    }

    private class SmsnFilteredFlow(
        private val flow: Flow<PeripheralDevice>,
        private val smsnFilter: String
    ) : Flow<PeripheralDevice> {
        override suspend fun collect(collector: FlowCollector<PeripheralDevice>) {
            flow.collect(SmsnFilteredCollector(collector, smsnFilter))
        }

        private class SmsnFilteredCollector(
            private val collector: FlowCollector<PeripheralDevice>,
            private val smsnFilter: String
        ) : FlowCollector<PeripheralDevice> {
            override suspend fun emit(value: PeripheralDevice) {
                // An empty smsnFilter passes everything; otherwise the device smsn must equal it
                // exactly, case included.
                if (smsnFilter.isEmpty() || smsnFilter == value.smsn) {
                    collector.emit(value)
                }
            }
        }
    }

    private class EndpointIdFilteredFlow(
        private val flow: Flow<PeripheralDevice>,
        private val scanner: DeviceScanner,
        private val endpointIdFilter: String
    ) : Flow<PeripheralDevice> {
        override suspend fun collect(collector: FlowCollector<PeripheralDevice>) {
            flow.collect(
                EndpointIdFilteredCollector(
                    collector = collector,
                    scanner = scanner,
                    endpointIdFilter = endpointIdFilter
                )
            )
        }

        private class EndpointIdFilteredCollector(
            private val collector: FlowCollector<PeripheralDevice>,
            private val scanner: DeviceScanner,
            private val endpointIdFilter: String
        ) : FlowCollector<PeripheralDevice> {
            override suspend fun emit(value: PeripheralDevice) {
                // Every device reaching this stage is logged, including ones the filter below
                // rejects.
                scanner.logger.log(SidewalkLogLevel.DEBUG, "Founded peripheral device=$value")
                // Case is ignored, so a filter of ABC matches an endpointId of abc.
                if (endpointIdFilter.isEmpty() ||
                    endpointIdFilter.equals(value.endpointId, ignoreCase = true)
                ) {
                    collector.emit(value)
                }
            }
        }
    }

    private class AuthMaterialSyncFlow(
        private val flow: Flow<ScannedDevice>,
        private val scanner: DeviceScanner
    ) : Flow<PeripheralDevice> {
        override suspend fun collect(collector: FlowCollector<PeripheralDevice>) {
            flow.collect(
                AuthMaterialSyncCollector(
                    collector = collector,
                    scanner = scanner
                )
            )
        }

        private class AuthMaterialSyncCollector(
            private val collector: FlowCollector<PeripheralDevice>,
            private val scanner: DeviceScanner
        ) : FlowCollector<ScannedDevice> {
            /**
             * Auth material is fetched for every advertisement that reaches this point, before any
             * filtering or de-duplication, so a device seen repeatedly is looked up repeatedly.
             */
            override suspend fun emit(value: ScannedDevice) {
                val peripheral = value.rawBeacon.let { scannedBeacon ->
                    try {
                        val authMaterial = scanner.authMaterialsSyncer.fetchAuthMaterial(
                            scannedBeacon.frameIndicator,
                            scannedBeacon.txId,
                            endpointId = null
                        )
                        PeripheralDevice(
                            name = value.name,
                            rssi = value.rssi,
                            bluetoothDevice = value.bluetoothDevice,
                            rawBeacon = scannedBeacon,
                            authMaterial = authMaterial
                        )
                    } catch (e: AuthSyncException) {
                        // Ignore auth sync errors
                        scanner.logger.log(
                            SidewalkLogLevel.INFO,
                            "AuthMaterial Sync failed and ignore it, error=$e"
                        )
                        // Null means the device is skipped and the scan keeps going; exceptions
                        // other than AuthSyncException are not caught and end collection.
                        null
                    }
                }
                if (peripheral != null) {
                    collector.emit(peripheral)
                }
            }
        }
    }

    private class SuccessValueFlow(
        private val flow: Flow<SidewalkResult<ScannedDevice>>
    ) : Flow<ScannedDevice> {
        override suspend fun collect(collector: FlowCollector<ScannedDevice>) {
            flow.collect(SuccessValueCollector(collector))
        }

        private class SuccessValueCollector(
            private val collector: FlowCollector<ScannedDevice>
        ) : FlowCollector<SidewalkResult<ScannedDevice>> {
            override suspend fun emit(value: SidewalkResult<ScannedDevice>) {
                // Upstream has already removed ignorable failures, so any Failure here is fatal:
                // throwing it ends the whole flow with that exception.
                when (value) {
                    is SidewalkResult.Success -> collector.emit(value.value)
                    is SidewalkResult.Failure -> throw value.exception!!
                }
            }
        }
    }
}
