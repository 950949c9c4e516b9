/*
 * Manages one Sidewalk coverage test over a Bluetooth link, sending messages to the device and
 * routing what comes back. Outgoing messages go through handleMessage, which wraps the payload
 * with aslCodec, encrypts it with flexCodec and hands it to sendPacket. Incoming traffic is
 * dispatched by the CoverageSession's routing table to channels, accessors and the Halo session,
 * all of which share one CoverageState. These collaborators are lazy, so the first access to
 * session or coverageTestExecutor builds the whole graph. close() and registerDevice() end the
 * link, and close() also clears masterKey.
 */
package app.coverage

import android.content.Context
import android.telephony.TelephonyManager
import app.chars.QuoteChars
import app.ama.AmaCodec
import app.auth.EdgeDeviceUnregistrar
import app.auth.DeviceRegistrar
import cloudapi.HaloService
import app.coverage.AslChannel
import app.coverage.AslRoute
import app.source.HandlerTable
import app.coverage.CommandRoute
import app.source.BleDispatcherImpl
import app.source.CoverageState
import app.coverage.CoverageTestChannel
import app.coverage.DestinationRoute
import app.coverage.HaloChannel
import app.coverage.HaloRoute
import app.coverage.HaloSession
import app.device.AslSequenceNumber
import app.device.CellularSignalStrengthProvider
import app.device.CoverageAslCodecTimeout
import app.device.toAccessoryError
import app.device.LocationProvider
import app.error.CoverageException
import keys.KeyManager
import app.protocol.RawBeacon
import app.sidewalk.ble.SidewalkDeviceConnector
import app.sort.FlexCodec
import app.sort.FlexVersion
import app.sort.FlexHeader.DefaultHeader
import app.sort.Packet
import app.storage.SidewalkAuthRepository
import app.triple.AslCodec
import app.triple.AslMessageKind.GetKind
import app.triple.AslMessageKind.NotifyKind
import app.triple.AslMessageKind.ResponseKind
import app.triple.AslMessageKind.SetKind
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.CoverageAccessor
import com.amazon.sidewalk.coverage.CoverageResultAccessor
import com.amazon.sidewalk.coverage.CoverageTestExecutor
import com.amazon.sidewalk.coverage.PingPongAccessor
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.register.DataFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coverage test manager
 */
class CoverageTestManager(
    private val context: Context,
    private val deviceName: String,
    private val endpointId: String,
    private val rawBeacon: RawBeacon,
    private val dataFormat: DataFormat,
    private val deviceConnector: SidewalkDeviceConnector,
    private val amaCodec: AmaCodec,
    private val keyManager: KeyManager,
    private var masterKey: ByteArray,
    private val flexCodec: FlexCodec,
    private val aslCodec: AslCodec,
    private val authProvider: SidewalkAuthProvider,
    private val authMaterialsSyncer: SidewalkAuthRepository,
    private val haloService: HaloService,
    private val logger: SidewalkLogging,
    internal val coverageTestLock: AtomicBoolean,
    private val locationProvider: LocationProvider,
) {

    /**
     * Runs on its own single-thread executor. runDispatchLoop is launched on it, and close() cancels it.
     */
    internal val dispatcherScope: CoroutineScope by lazy {
        CoroutineScope(CoroutineName("dispatcher") + Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    }

    /**
     * All channels, accessors and sessions below receive this one instance, so they observe the
     * same test state.
     */
    private val coverageState: CoverageState by lazy {
        CoverageState()
    }

    private val coverageTestChannel: CoverageTestChannel by lazy {
        // Holds up to 16 items; when the buffer is full, sending drops the oldest item instead of
        // suspending the sender.
        CoverageTestChannel(coverageState, Channel(16, BufferOverflow.DROP_OLDEST))
    }

    private val haloChannel: HaloChannel by lazy {
        // A conflated channel keeps only the latest value, so a slow reader sees the newest Halo
        // update and skips the earlier ones.
        HaloChannel(coverageState, Channel(Channel.CONFLATED))
    }

    private val haloSession: HaloSession by lazy {
        HaloSession(
            context,
            endpointId,
            rawBeacon,
            authProvider,
            authMaterialsSyncer,
            haloService,
            AslSequenceNumber(AslSequenceNumber.range, AslSequenceNumber.range.first),
            logger,
            coverageState,
            Channel(16, BufferOverflow.DROP_OLDEST),
        )
    }

    /**
     * Reading this property also builds session, because session is one of its arguments. A
     * TelephonyManager is fetched here for the cellular signal provider.
     */
    internal val coverageTestExecutor: CoverageTestExecutor by lazy {
        CoverageTestExecutor(
            context,
            endpointId,
            deviceName,
            authMaterialsSyncer,
            authProvider,
            haloService,
            deviceConnector,
            rawBeacon,
            deviceConnector,
            masterKey,
            flexCodec,
            aslCodec,
            amaCodec,
            session,
            locationProvider,
            CellularSignalStrengthProvider(context, context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager),
            logger,
        )
    }

    private val startStatusAccessor: CoverageAccessor by lazy {
        CoverageAccessor(coverageState)
    }

    /**
     * Uses the same shared state as startStatusAccessor but is a separate instance, registered for
     * command 1 while the first handles command 0.
     */
    private val stopStatusAccessor: CoverageAccessor by lazy {
        CoverageAccessor(coverageState)
    }

    private val coverageResultAccessor: CoverageResultAccessor by lazy {
        CoverageResultAccessor(coverageState)
    }

    private val pingPongAccessor: PingPongAccessor by lazy {
        PingPongAccessor(coverageState)
    }

    private val aslChannel: AslChannel by lazy {
        AslChannel(coverageState, Channel(16, BufferOverflow.DROP_OLDEST))
    }

    internal val session: BleDispatcherImpl by lazy {
        BleDispatcherImpl(
            deviceConnector,
            amaCodec,
            flexCodec,
            masterKey,
            aslCodec,
            logger,
            coverageState,
            HandlerTable(
                DestinationRoute(QuoteChars.SINGLE_QUOTE) to coverageTestChannel,
                DestinationRoute(QuoteChars.DOUBLE_QUOTE) to haloSession,
                HaloRoute(QuoteChars.SINGLE_QUOTE) to haloChannel,
                CommandRoute(QuoteChars.SINGLE_QUOTE, 0) to startStatusAccessor,
                CommandRoute(QuoteChars.SINGLE_QUOTE, 1) to stopStatusAccessor,
                CommandRoute(QuoteChars.SINGLE_QUOTE, 3) to pingPongAccessor,
                CommandRoute(QuoteChars.SINGLE_QUOTE, 4) to pingPongAccessor,
                CommandRoute(QuoteChars.SINGLE_QUOTE, 5) to pingPongAccessor,
                CommandRoute(QuoteChars.SINGLE_QUOTE, 2) to coverageResultAccessor,
                AslRoute to aslChannel,
            )
        )
    }

    /**
     * Runs the session's receive loop until the link drops or dispatcherScope is cancelled.
     */
    suspend fun runDispatchLoop() = session.dispatchLoop()

    /**
     * Created eagerly. It has a single thread, so the delayed link checks started by sendPacket
     * run one at a time.
     */
    private val executorDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Returns as soon as sendPayload finishes. The availability check below is launched and not
     * awaited, so the caller never sees its outcome. deviceId is used only for that check.
     */
    suspend fun sendPacket(deviceId: String, packet: ByteArray, messageId: Int) {
        deviceConnector.sendPayload(amaCodec, packet, messageId)
        // After a delay, scan for the endpoint again if the link is no longer available
        CoroutineScope(executorDispatcher).launch {
            delay(CoverageAslCodecTimeout.timeout)
            if (!isAvailable()) {
                // runCatching swallows any failure from the scan, so a failed scan is never
                // reported to anyone.
                runCatching { deviceConnector.scanForPeripheral(endpointIdFilter = deviceId) }
            }
        }
    }

    /**
     * Takes one of two paths. With a live, registered link it registers over that link.
     * Otherwise it closes the session, locates the device by descriptor, resets and deregisters it
     * unless it is out of the box, then registers it. Either way, the finally block disconnects.
     */
    suspend fun registerDevice(
        edgeDeviceUnregistrar: EdgeDeviceUnregistrar,
        strategy: DeregisterStrategy,
        registrar: DeviceRegistrar
    ): Pair<String, String> {
        try {
            if (isAvailable() && rawBeacon.isRegistered()) {
                val (first, second) = registrar.registerDeviceWithFormat(deviceConnector, endpointId, amaCodec, dataFormat) { _, _ ->
                    session.readBytes(CoverageAslCodecTimeout.responseTimeout)
                }
                // The second value returned by the registrar is the key id passed to removeKey
                // together with masterKey.
                keyManager.removeKey(second, masterKey)
                return first to second
            }
            // close() also cancels dispatcherScope and replaces masterKey with an empty array, so
            // this manager should not send encrypted traffic after this point.
            close()
            val deviceDescriptor = SidewalkDeviceDescriptor.create(endpointIdFilter = endpointId)
            val peripheral = deviceConnector.findDevice(deviceDescriptor)
            // The unregister step runs only when the device is not in out-of-box state, with a
            // timeout taken from the chosen strategy.
            if (!peripheral.rawBeacon.isOobe()) {
                edgeDeviceUnregistrar.resetAndUnregister(deviceConnector, peripheral.endpointId, strategy.resetTimeoutMillis())
            }
            return registrar.registerDevice(deviceConnector, deviceDescriptor) { _, _ ->
                session.readBytes(CoverageAslCodecTimeout.responseTimeout)
            }
        } finally {
            deviceConnector.disconnect()
        }
    }

    suspend fun handleMessage(message: SidewalkMessage) {
        // The check sits outside the try block, so an empty payload raises SendFailed wrapping
        // IllegalArgumentException directly instead of going through toAccessoryError.
        if (message.message.isEmpty()) {
            throw CoverageException.SendFailed { IllegalArgumentException("0-length packet") }
        }
        try {
            val descriptor = message.descriptor
            val id = descriptor.id
            // Get and Set ask the device for an acknowledgement; Notify and Response do not.
            // Because this when is used as a value, it must cover every MessageType, so a new type
            // needs a branch here.
            val (requestKind, requestAck) = when (descriptor.type) {
                MessageType.Get -> Pair(GetKind, true)
                MessageType.Set -> Pair(SetKind, true)
                MessageType.Notify -> Pair(NotifyKind, false)
                MessageType.Response -> Pair(ResponseKind, false)
            }
            val typedMessage = aslCodec.encode(
                qty = 0,
                isAckRequired = requestAck,
                id = id,
                kind = requestKind,
                payloadMaxVersion = 1,
                version = 0,
                message = message.message,
            )
            // The two branches differ only in FlexVersion: beacon version 0 selects Legacy and any
            // other version selects Current. The beacon id is turned into bytes two hex characters
            // at a time, so "0A1B" becomes bytes 0x0A and 0x1B.
            val encrypted = if (rawBeacon.version == 0) {
                flexCodec.encode(
                    endpointId,
                    DefaultHeader(QuoteChars.SINGLE_QUOTE),
                    Packet.Inbound(rawBeacon.txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()),
                    FlexVersion.Legacy,
                    masterKey,
                    typedMessage,
                )
            } else {
                flexCodec.encode(
                    endpointId,
                    DefaultHeader(QuoteChars.SINGLE_QUOTE),
                    Packet.Inbound(rawBeacon.txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()),
                    FlexVersion.Current,
                    masterKey,
                    typedMessage,
                )
            }
            // A descriptor without an id is sent with Int.MIN_VALUE as the message id.
            sendPacket(endpointId, encrypted, message.descriptor.id ?: Int.MIN_VALUE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Every other failure inside the try block, including one from sendPacket, reaches the
            // caller as SendFailed wrapping the mapped cause.
            throw CoverageException.SendFailed { e.toAccessoryError() }
        }
    }

    /**
     * Reads the current connection state on each call. sendPacket and registerDevice use it to
     * decide their path.
     */
    fun isAvailable(): Boolean = deviceConnector.connection.isConnected()

    /**
     * The finally block clears masterKey even if disconnect or cancel throws.
     */
    suspend fun close() {
        try {
            deviceConnector.disconnect()
            dispatcherScope.cancel()
            executorDispatcher.close()
        } finally {
            masterKey = byteArrayOf()
        }
    }

    suspend fun stopCoverageTest() {
        // The lock is held while a coverage test flow is collected. When it is false, nothing is
        // stopped and only a debug line is logged.
        if (!coverageTestLock.get()) {
            logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: Test is not started yet")
        } else {
            // Reading coverageTestExecutor builds it, and with it the session, if neither has been
            // used yet.
            coverageTestExecutor.stop()
            logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: Stop testing")
        }
    }
}
