/*
 * Relays the device's halo packets (destination 0x22) to the cloud. handle only queues the packet;
 * a background coroutine posts each one as an uplink, in order. Failures are logged and dropped, so
 * they never reach the session's readers.
 */
package app.coverage

import android.content.Context
import app.device.AslSequenceNumber
import app.device.HexFormatter
import app.device.SidewalkAuth
import app.protocol.RawBeacon
import app.source.CoverageState
import app.storage.SidewalkAuthRepository
import cloudapi.HaloService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.halo.Diplomat
import com.amazon.sidewalk.uplink.UplinkRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Packets go into the channel as fast as handle is called, and one coroutine takes them out, so
 * uplinks never overlap or change order; the state parameter is taken but not kept.
 */
class HaloSession(
    private val context: Context,
    private val endpointId: String,
    private val rawBeacon: RawBeacon,
    private val authProvider: SidewalkAuthProvider,
    private val authMaterialsSyncer: SidewalkAuthRepository,
    private val haloService: HaloService,
    private val seq: AslSequenceNumber,
    private val logger: SidewalkLogging,
    state: CoverageState,
    private val packets: Channel<ByteArray>,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the uplink loop ends only
     * when packets is closed or the scope is cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        scope.launch {
            // Iterating a channel suspends until the next packet and finishes once the channel is
            // closed and drained.
            for (packet in packets) {
                try {
                    uplink(packet)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the catch-all below cannot swallow it and keep
                    // the loop alive.
                    throw e
                } catch (e: Throwable) {
                    logger.log(SidewalkLogLevel.ERROR, "Halo uplink failed, error=$e")
                }
            }
        }
    }

    suspend fun handle(packet: ByteArray) {
        // If packets has no spare capacity, send suspends until the loop takes a packet, so a slow
        // uplink slows the caller down.
        packets.send(packet)
    }

    private suspend fun uplink(packet: ByteArray) {
        // A token is fetched for each packet, not cached across uplinks.
        val token = SidewalkAuth.fetchBearerToken(authProvider)
        // The txId is looked up again for each packet from the beacon's frameIndicator and txId,
        // so newer auth material is picked up.
        val txId = authMaterialsSyncer.getLatestTxId(rawBeacon.frameIndicator, rawBeacon.txId, endpointId)
        // seq.next() is taken once per uplink attempt, even if the post below then fails.
        val diplomat = Diplomat.forDevice(
            context, "uplink", txId, rawBeacon.advFormatVersion.name, 0, rawBeacon.version.toString(),
            packet.joinToString("", transform = HexFormatter), seq.next()
        )
        val (headers, body) = UplinkRequest(token, diplomat)
        HaloService.extractHeaders(haloService.uplink(headers, body))
        logger.log(SidewalkLogLevel.DEBUG, "Halo uplink sent, size=${packet.size}")
    }
}
