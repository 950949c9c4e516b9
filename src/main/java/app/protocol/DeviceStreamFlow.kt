/*
 * Wraps a flow of scanned devices so that collecting it routes each upstream device through a
 * filtering collector. Devices whose raw beacon reports an in-progress registration are dropped,
 * and all others reach the downstream collector in their original order. filterForAvailableDevices
 * chains this step.
 */
package app.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters scan results for [AccessoryScanRepository].
 *
 * Filters in-progress device registrations
 */
internal class DeviceStreamFlow(private val upstream: Flow<ScannedDevice>) : Flow<ScannedDevice> {
    override suspend fun collect(collector: FlowCollector<ScannedDevice>) {
        upstream.collect(AvailableDeviceFilterCollector(collector))
    }

    private class AvailableDeviceFilterCollector(private val collector: FlowCollector<ScannedDevice>) :
        FlowCollector<ScannedDevice> {
        override suspend fun emit(value: ScannedDevice) {
            // If this beacon is an in-progress registration beacon, ignore it.
            if (value.rawBeacon.isInProgressRegistrationBeacon()) {
                return
            }

            collector.emit(value)
        }
    }
}

internal fun Flow<ScannedDevice>.filterForAvailableDevices(): Flow<ScannedDevice> {
    return DeviceStreamFlow(this)
}
