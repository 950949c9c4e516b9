/*
 * Wraps an upstream scan-result flow so that collecting it subscribes upstream through a collector
 * that forwards each value downstream. A value is dropped only when it is a Failure whose
 * exception is an IgnorableError. filterIgnorableErrors lets callers chain this step.
 */
package app.protocol

import com.amazon.sidewalk.result.SidewalkResult
import errors.SidewalkErrors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters scan errors for [AccessoryScanRepository].
 *
 * Drops failures caused by an IgnorableError and passes every other result on.
 */
internal class ScanErrorFlow(private val upstream: Flow<SidewalkResult<ScannedDevice>>) :
    Flow<SidewalkResult<ScannedDevice>> {
    override suspend fun collect(collector: FlowCollector<SidewalkResult<ScannedDevice>>) {
        upstream.collect(ScanErrorFilterCollector(collector))
    }

    private class ScanErrorFilterCollector(private val collector: FlowCollector<SidewalkResult<ScannedDevice>>) :
        FlowCollector<SidewalkResult<ScannedDevice>> {
        override suspend fun emit(value: SidewalkResult<ScannedDevice>) {
            // Successes and all other failures pass through unchanged, in order.
            if (value is SidewalkResult.Failure && value.exception is SidewalkErrors.IgnorableError) {
                return // ignore
            }
            collector.emit(value)
        }
    }
}

internal fun Flow<SidewalkResult<ScannedDevice>>.filterIgnorableErrors(): Flow<SidewalkResult<ScannedDevice>> {
    return ScanErrorFlow(this)
}
