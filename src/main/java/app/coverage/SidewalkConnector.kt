/*
 * Connects to a Sidewalk device over BLE and returns a connection whose coverage tests are already
 * running. connect checks that the beacon speaks ASL and reads the protocol version. A version 3
 * beacon has its transmit time measured and saved, and then connect calls itself again with a
 * fresh descriptor. Any other version gets a key, either stored or obtained through a challenge
 * exchange with SidewalkChallengeClient. That key and the device details are passed to
 * CoverageTestManager, whose tests are launched without waiting for them.
 */
package app.coverage

import android.content.Context
import app.device.LocationProvider
import app.protocol.RawBeacon
import app.storage.SidewalkAuthRepository
import app.sidewalk.ble.SidewalkDeviceConnector
import app.sort.FlexCodec
import app.time.TimeTracker
import app.triple.AslCodec
import app.ama.AmaCodec
import timesync.ChannelSettings
import cloudapi.HaloService
import cloudapi.SidewalkProxyService
import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.SidewalkConnectionImpl
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.register.DataFormat
import errors.ConnectionException
import errors.DeviceException
import errors.KeyManagerException
import java.util.concurrent.atomic.AtomicBoolean
import keys.KeyManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the services that every connect call reuses. Each call builds its own challenge client and
 * coverage manager from them.
 */
class SidewalkConnector(
    val context: Context,
    val authProvider: SidewalkAuthProvider,
    val ringFFSProxyService: SidewalkProxyService,
    val haloService: HaloService,
    val authMaterialsSyncer: SidewalkAuthRepository,
    val keyManager: KeyManager,
    val logger: SidewalkLogging,
) {

    suspend fun connect(
        sidewalkDeviceConnector: SidewalkDeviceConnector,
        descriptor: SidewalkDeviceDescriptor,
        flexCodec: FlexCodec,
        aslCodec: AslCodec,
        channelSettings: ChannelSettings,
    ): SidewalkConnection {

        // Any failure here propagates out of connect. The returned info supplies the beacon, RSSI,
        // name and auth material used below.
        val deviceInfo = sidewalkDeviceConnector.connect(descriptor)

        // check if we are able to handle the protocol
        deviceInfo.rawBeacon.advFormatVersion.name.takeIf { it == "ASL" }
            ?: throw DeviceException.ProtocolException(deviceInfo.rawBeacon.advFormatVersion.name, deviceInfo.rawBeacon.counter)

        // The protocol here is always "ASL", because any other value has already thrown.
        val dataFormat = DataFormat(
            deviceInfo.rawBeacon.advFormatVersion.name,
            deviceInfo.rawBeacon.counter,
        )

        sidewalkDeviceConnector.enableNotifications()

        // exchange information with the device
        val amaProtocolVersion = sidewalkDeviceConnector.readProtocolVersion()
        sidewalkDeviceConnector.exchangeDeviceInfo()

        // Only a beacon whose version is not 3 leaves connect with a connection. The version 3
        // path returns whatever the repeated handshake on the new descriptor returns.
        if (deviceInfo.rawBeacon.version == 3) {
            // store the measured transmit time, then reconnect with an updated descriptor
            val transmitTime = awaitTransmitTime(
                channelSettings,
                deviceInfo.rawBeacon,
                deviceInfo.rssi,
                amaProtocolVersion
            )
            TimeTracker.save(context, transmitTime)
            sidewalkDeviceConnector.disconnect()
            // Waits DELAY_MS (1000 ms) between the disconnect and the reconnect.
            delay(DELAY_MS)

            val updatedDescriptor = SidewalkDeviceDescriptor.create(
                deviceInfo.name,
                deviceInfo.endpointId
            )
            return connect(
                sidewalkDeviceConnector,
                updatedDescriptor,
                flexCodec,
                aslCodec,
                channelSettings
            )
        } else {
            // Shares the device connector and the protocol version read above, so every challenge
            // step uses the same link.
            val sidewalkChallengeClient = SidewalkChallengeClient(
                authProvider,
                ringFFSProxyService,
                sidewalkDeviceConnector,
                amaProtocolVersion,
                keyManager,
                logger,
                flexCodec,
                aslCodec,
            )
            val txId = deviceInfo.rawBeacon.txId
            val deviceId = deviceInfo.endpointId
            val key = deviceInfo.rawBeacon.run {
                // The key path runs unless the beacon is OOBE and at version 4. For example, an
                // OOBE version 4 beacon takes its key straight from exchangeCommand, which is
                // never stored. A non-OOBE version 4 beacon checks the key manager first.
                if (!isOobe() || version != 4) {
                    // use the stored key, or run the challenge exchange to obtain a new one
                    try {
                        keyManager.getKey(deviceId)
                    } catch (e: KeyManagerException.KeyNotFoundException) {
                        // A missing key becomes an empty array, so it is handled the same way as
                        // an empty stored key by the takeIf below. Other KeyManagerException types
                        // propagate.
                        byteArrayOf()
                    }.takeIf { it.isNotEmpty() } ?: run {
                        // The steps run in this fixed order: request challenge, send response,
                        // exchange command, write, then read. Each step uses the output of the one
                        // before it.
                        val (sessionId, commands) = sidewalkChallengeClient.requestChallenge(
                            deviceId
                        )
                        sidewalkChallengeClient.sendChallengeResponse(
                            deviceId, sessionId, commands
                        )
                        val receiveMsg = sidewalkChallengeClient.exchangeCommand(
                            txId, deviceId, dataFormat, this
                        )
                        sidewalkChallengeClient.writeMessage(
                            deviceId,
                            receiveMsg,
                            txId,
                            this
                        )
                        // The key read back is stored under deviceId, so the next connect to this
                        // device skips the exchange.
                        sidewalkChallengeClient.readMessage(receiveMsg).also {
                            keyManager.storeKey(deviceId, it)
                        }
                    }
                } else {
                    sidewalkChallengeClient.exchangeCommand(
                        txId, deviceId, dataFormat, this
                    )
                }
            }
            val sidewalkCoverageManager = CoverageTestManager(
                context,
                deviceInfo.name,
                deviceId,
                deviceInfo.rawBeacon,
                dataFormat,
                sidewalkDeviceConnector,
                amaProtocolVersion,
                keyManager,
                key,
                flexCodec,
                aslCodec,
                authProvider,
                authMaterialsSyncer,
                haloService,
                logger,
                AtomicBoolean(false),
                LocationProvider(context)
            )
            // runDispatchLoop runs in the manager's own scope, so connect returns while the
            // receive loop runs.
            sidewalkCoverageManager.dispatcherScope.launch {
                sidewalkCoverageManager.runDispatchLoop()
            }
            return SidewalkConnectionImpl(sidewalkCoverageManager, logger)
        }
    }

    suspend fun awaitTransmitTime(
        channelSettings: ChannelSettings,
        rawBeacon: RawBeacon,
        rssi: Int,
        amaProtocolVersion: AmaCodec,
    ): Long {
        return try {
            channelSettings.measureTransmitTime(
                rawBeacon = rawBeacon,
                rssi = rssi,
                amaProtocolVersion
            )
        } catch (e: Throwable) {
            // Every failure from the measurement, of any Throwable type, reaches callers as
            // ConnectionException.WrappedException, with the original supplied through the lambda.
            throw ConnectionException.WrappedException { e }
        }
    }

    companion object {
        const val DELAY_MS = 1000L
    }
}
