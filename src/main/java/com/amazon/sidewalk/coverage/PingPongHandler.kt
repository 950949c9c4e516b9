/*
 * Tracks ping, pong and missing-pong records from a coverage test and forwards each one as an
 * event on the collector channel. When data collection is allowed, it also turns each record into
 * a cloud log entry. Pings are kept by identifier so that a later pong can compute its round-trip
 * time, and a missed pong drops the waiting entry. Log entries build up in a shared list that
 * batchUploadLogs sends once five are collected; callers can also call it directly to flush a
 * partial batch.
 */
package com.amazon.sidewalk.coverage

import android.content.Context
import app.sidewalk.ble.SidewalkDeviceConnector
import cloudapi.HaloService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import app.device.CellularSignalStrengthProvider
import app.device.LocationProvider
import app.device.SidewalkAuth
import kotlinx.coroutines.channels.SendChannel
import java.util.ArrayList
import java.util.Collections

class PingPongHandler(
    private val context: Context,
    private val haloService: HaloService,
    private val authProvider: SidewalkAuthProvider,
    private val logger: SidewalkLogging,
    private val bleConnector: SidewalkDeviceConnector,
    private val sessionId: String,
    private val collector: SendChannel<SidewalkCoverageTestEvent>,
    private val locationProvider: LocationProvider,
    private val cellularSignalStrengthProvider: CellularSignalStrengthProvider,
    private val txIdProvider: suspend () -> String,
    private val allowDataCollection: Boolean
) {
    companion object {
        const val BATCH_UPLOAD_SIZE: Int = 5
    }

    /**
     * Holds log entries waiting for upload, and is cleared after every upload attempt, whether or
     * not the attempt succeeded.
     */
    private val pendingLogs: MutableList<CoverageLogObj.LogData> = Collections.synchronizedList(ArrayList())

    // Ping timestamps still waiting for their pong, keyed by identifier
    private val unpairedPings = mutableMapOf<Int, Long>()

    /**
     * The event is always sent before the data-collection check, so the collector sees every
     * record even when nothing is logged for upload.
     */
    suspend fun addPingPong(log: PingPongLog) {
        when (log) {
            is PingPongLog.Ping -> {
                unpairedPings[log.identifier] = log.timeStamp
                collector.send(
                    SidewalkCoverageTestEvent.PingEvent(
                        identifier = log.identifier,
                        linkType = log.linkType,
                        outputPower = log.outputPower,
                        timeStamp = log.timeStamp
                    )
                )
            }
            is PingPongLog.Pong -> {
                // A pong with no stored ping gets a null rtt; for example, a ping at 1000 and a
                // pong at 1250 give an rtt of 250.
                val pingTimeStamp = unpairedPings[log.identifier]
                unpairedPings.remove(log.identifier)
                collector.send(
                    SidewalkCoverageTestEvent.PongEvent(
                        identifier = log.identifier,
                        linkType = log.linkType,
                        rssi = log.rssi,
                        snr = log.snr,
                        timeStamp = log.timeStamp,
                        rtt = pingTimeStamp?.let { (log.timeStamp - it).toInt() }
                    )
                )
            }
            is PingPongLog.MissingPong -> {
                unpairedPings.remove(log.identifier)
                collector.send(
                    SidewalkCoverageTestEvent.MissingPongEvent(
                        identifier = log.identifier,
                        timeStamp = log.timeStamp
                    )
                )
            }
        }
        if (!allowDataCollection) return
        val txId = txIdProvider()
        val logData = log.toCloudLogData(
            context,
            txId,
            locationProvider,
            bleConnector,
            cellularSignalStrengthProvider
        )
        pendingLogs.add(logData)
        // With a batch size of 5, adding the fifth entry triggers the upload, and the clear inside
        // it restarts the count.
        if (pendingLogs.size < BATCH_UPLOAD_SIZE) return
        batchUploadLogs()
    }

    suspend fun batchUploadLogs() {
        // Called with an empty list or with collection off, it does nothing and fetches no token.
        if (pendingLogs.isEmpty() || !allowDataCollection) return
        val amazonToken = SidewalkAuth.fetchBearerToken(authProvider)
        val headerMap = mapOf(
            "Content-Type" to "application/json",
            "X-Amz-Access-Token" to amazonToken,
            "X-Auth-AppId" to context.packageName
        )
        // The upload body uses a copy of the entries taken at this point.
        val logs = pendingLogs.toList()
        val body = CoverageLogObj(logs, sessionId)
        try {
            val txId = txIdProvider()
            haloService.uploadPktLog(headerMap, txId, body)
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.INFO, "Upload pkt api failed")
        }
        pendingLogs.clear()
    }
}
