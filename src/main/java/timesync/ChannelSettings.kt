/*
 * Time sync for a version 3 beacon. measureTransmitTime asks the cloud for the device's end-node
 * time command, writes that command to the device, and returns the offset in seconds between the
 * cloud clock (the reply's Date header plus half the round trip) and the phone clock.
 */
package timesync

import android.content.Context
import app.ama.AmaCodec
import app.device.AslSequenceNumber
import app.device.SidewalkAuth
import app.protocol.RawBeacon
import app.sidewalk.ble.SidewalkDeviceConnector
import app.sort.FlexCodec
import app.time.Clock
import app.triple.AslCodec
import cloudapi.HaloService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.halo.Diplomat
import com.amazon.sidewalk.timesync.EndNodeTimeSyncRequest

class ChannelSettings(
    private val context: Context,
    private val haloService: HaloService,
    private val authProvider: SidewalkAuthProvider,
    private val connector: SidewalkDeviceConnector,
    private val logger: SidewalkLogging,
    flexCodec: FlexCodec,
    aslCodec: AslCodec,
    private val seq: AslSequenceNumber,
) {
    suspend fun measureTransmitTime(rawBeacon: RawBeacon, rssi: Int, amaCodec: AmaCodec): Long {
        val token = SidewalkAuth.fetchBearerToken(authProvider)
        val diplomat = Diplomat.forDevice(
            context, "timesync", rawBeacon.txId, rawBeacon.advFormatVersion.name, rssi,
            amaCodec.protocolVersion.toString(), "", seq.next()
        )
        val (headers, body) = EndNodeTimeSyncRequest(token, diplomat)
        val sentAtMs = System.currentTimeMillis()
        val (replyHeaders, reply) = HaloService.unwrapBody(haloService.endNodeTime(headers, body))
        val rttMs = System.currentTimeMillis() - sentAtMs
        val cloudSeconds = (replyHeaders.getDate("Date") ?: throw IllegalStateException("Time sync reply has no Date header")).time / 1000
        connector.sendCommand(amaCodec, reply.ringnetCommand)
        val delta = cloudSeconds + rttMs / 2000 - Clock.systemClock.nowSeconds()
        logger.log(SidewalkLogLevel.DEBUG, "Time sync: rtt=$rttMs ms, delta=$delta s")
        return delta
    }
}
