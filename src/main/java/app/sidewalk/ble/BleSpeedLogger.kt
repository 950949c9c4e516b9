/*
 * Records the size and time of every completed BLE write during a coverage test. batchUpload
 * reports the writes not yet reported (count, bytes, throughput) through the SDK logger for the
 * endpoint and transaction id; clearLogData drops everything recorded.
 */
package app.sidewalk.ble

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

class BleSpeedLogger(private val logger: SidewalkLogging) {
    private val writes = mutableListOf<Pair<Long, Int>>()
    private var reported = 0

    fun record(size: Int) {
        synchronized(writes) { writes += System.currentTimeMillis() to size }
    }

    suspend fun batchUpload(endpointId: String, txId: String) {
        val batch = synchronized(writes) { writes.drop(reported).also { reported = writes.size } }
        if (batch.isEmpty()) return
        val bytes = batch.sumOf { it.second }
        val millis = (batch.last().first - batch.first().first).coerceAtLeast(1)
        logger.log(SidewalkLogLevel.INFO, "BLE speed log endpointId=$endpointId txId=$txId: ${batch.size} writes, $bytes bytes in $millis ms (${bytes * 1000 / millis} B/s)")
    }

    suspend fun clearLogData(endpointId: String, txId: String) {
        val count = synchronized(writes) { writes.size.also { writes.clear(); reported = 0 } }
        logger.log(SidewalkLogLevel.DEBUG, "BLE speed log cleared for endpointId=$endpointId txId=$txId, $count writes")
    }
}
