/*
 * Drives a BLE accessory session through a SessionLaunchBlock. It finds the device, either
 * directly from a scanned descriptor or by a timed scan, and then opens GATT. It enables
 * notifications, reads the protocol versions into an AmaCodec and exchanges two fixed byte
 * messages. sendCommand and sendPayload need the AmaCodec that readProtocolVersion returns, so
 * they come after it. Most steps catch every Throwable and rethrow a step-specific ConnectorError,
 * so callers can tell which stage failed; disconnect logs and swallows failures instead.
 */
package app.sidewalk.ble

import android.content.Context
import app.ama.AmaCodec
import app.codec.ProtocolVersionDecoder
import app.device.AlexaUuids
import app.device.HexFormatter
import app.device.toAccessoryError
import app.errors.ConnectorError
import app.error.ScanErrorReason
import app.errors.StateError
import app.protocol.DeviceScanner
import app.protocol.PeripheralDevice
import app.stream.ByteBuffer
import app.stream.PacketReader
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import errors.SidewalkErrors
import java.util.Locale
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.ble.ktx.suspend

/**
 * Only connect and scanAndConnect take a device; the other methods act through bleManager on
 * whatever link it currently holds.
 */
class SidewalkDeviceConnector(
    context: Context,
    private val peripheralScanner: DeviceScanner,
    private val logger: SidewalkLogging,
    internal val bleManager: SessionLaunchBlock,
) {
    /**
     * Builds its own SessionLaunchBlock from the same context and logger, while the primary
     * constructor lets a different one be passed in.
     */
    constructor(context: Context, peripheralScanner: DeviceScanner, logger: SidewalkLogging) :
        this(context, peripheralScanner, logger, SessionLaunchBlock(context, logger))

    /**
     * The inner catch handles only ConnectError from the direct path, and it retries by scanning.
     * A failure in that retry, or any other error, reaches the outer catch and becomes a
     * ConnectFailure.
     */
    suspend fun connect(descriptor: SidewalkDeviceDescriptor): PeripheralDevice = try {
        logger.log(SidewalkLogLevel.DEBUG, "Establish BLE connection, descriptor=$descriptor")
        // A scanned device that already carries its BLE data is connected directly; otherwise it is scanned for again.
        if (descriptor is SidewalkDevice && descriptor.bluetoothDevice != null && descriptor.rawBeacon != null && descriptor.authMaterial != null) {
            try {
                PeripheralDevice(
                    name = descriptor.name,
                    rssi = descriptor.rssi,
                    bluetoothDevice = descriptor.bluetoothDevice,
                    rawBeacon = descriptor.rawBeacon,
                    authMaterial = descriptor.authMaterial
                ).also { peripheralDevice ->
                    bleManager.connectGatt(peripheralDevice.bluetoothDevice)
                }
            } catch (error: SidewalkErrors.ConnectError) {
                logger.log(
                    SidewalkLogLevel.INFO,
                    "Connect to $descriptor failed, error $error. Re-scan and re-connect it."
                )
                scanAndConnect(descriptor)
            }
        } else {
            scanAndConnect(descriptor)
        }
    } catch (error: Throwable) {
        throw ConnectorError.ConnectFailure { error.toAccessoryError() }
    }

    /**
     * Unlike connect, this does not wrap its errors, so callers get the scan's SidewalkErrors or
     * whatever connectGatt throws.
     */
    suspend fun scanAndConnect(descriptor: SidewalkDeviceDescriptor): PeripheralDevice {
        val peripheralDevice = findDevice(descriptor)
        bleManager.connectGatt(peripheralDevice.bluetoothDevice)
        return peripheralDevice
    }

    suspend fun enableNotifications(): Unit = try {
        logger.log(SidewalkLogLevel.DEBUG, "Enable notification for read characteristic.")
        bleManager.enableNotifications()
    } catch (error: Throwable) {
        throw ConnectorError.EnableNotificationFailure { error.toAccessoryError() }
    }

    /**
     * Failures keep their raw cause without toAccessoryError mapping. A StateError becomes
     * StateFailure and anything else becomes RawFailure.
     */
    suspend fun readProtocolVersion(): AmaCodec = try {
        bleManager.readCharacteristic().also { bytes ->
            logger.log(SidewalkLogLevel.DEBUG, "Read response after enabling notification: ${bytes.joinToString("", transform = HexFormatter)}.")
        }.let { bytes ->
            ProtocolVersionDecoder.decode(PacketReader(ByteBuffer(bytes))).let { (protocolVersion, otaProtocolVersion) ->
                AmaCodec(protocolVersion, otaProtocolVersion)
            }
        }
    } catch (error: Throwable) {
        if (error is StateError) {
            throw ConnectorError.StateFailure { error }
        } else {
            throw ConnectorError.RawFailure { error }
        }
    }

    suspend fun exchangeDeviceInfo() {
        try {
            logger.log(SidewalkLogLevel.DEBUG, "Write device information (0000000002020814) to accessory.")
            // The hex string is split into two-digit pairs, and each pair is parsed base 16 to one
            // byte, so the 16 digits give an 8-byte write.
            bleManager.writeCharacteristic("0000000002020814".chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray())
        } catch (error: Throwable) {
            throw ConnectorError.WriteDeviceInfoFailure { error.toAccessoryError() }
        }

        // Read responses are only logged and are neither returned nor checked. The four steps run
        // in order and stop at the first failure, each with its own error type.
        try {
            bleManager.readCharacteristic().also { bytes ->
                logger.log(SidewalkLogLevel.DEBUG, "Read response of device information: ${bytes.joinToString("", transform = HexFormatter)}.")
            }
        } catch (error: Throwable) {
            throw ConnectorError.ReadDeviceInfoFailure { error.toAccessoryError() }
        }

        try {
            logger.log(SidewalkLogLevel.DEBUG, "Write device features (000000000202081C) to accessory.")
            bleManager.writeCharacteristic("000000000202081C".chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray())
        } catch (error: Throwable) {
            throw ConnectorError.WriteFeaturesFailure { error.toAccessoryError() }
        }

        try {
            bleManager.readCharacteristic().also { bytes ->
                logger.log(SidewalkLogLevel.DEBUG, "Read response of device features: ${bytes.joinToString("", transform = HexFormatter)}.")
            }
        } catch (error: Throwable) {
            throw ConnectorError.ReadFeaturesFailure { error.toAccessoryError() }
        }
    }

    /**
     * Uses only the descriptor's endpoint filter; name, auth token and timeout keep their
     * defaults.
     */
    suspend fun findDevice(descriptor: SidewalkDeviceDescriptor): PeripheralDevice =
        scanForPeripheral(endpointIdFilter = descriptor.endpointIdFilter)

    suspend fun scanForPeripheral(
        name: String = "",
        endpointIdFilter: String = "",
        smsnFilter: String = "",
        timeoutMillis: Long = AlexaUuids.SCAN_TIMEOUT
    ): PeripheralDevice = try {
        // withTimeoutOrNull yields null when time runs out, and firstOrNull yields null when the
        // scan flow ends without a match; both cases become NotFound. firstOrNull stops collecting
        // after the first device.
        withTimeoutOrNull(timeoutMillis) {
            peripheralScanner.scanDevices(name, endpointIdFilter = endpointIdFilter, smsnFilter, lowLatency = true).firstOrNull()
        } ?: throw SidewalkErrors.NotFound
    } catch (error: Throwable) {
        // SidewalkErrors, including the NotFound thrown above, pass through unchanged; only other
        // errors are wrapped.
        if (error is SidewalkErrors) {
            throw error
        } else if (error is ScanErrorReason) {
            throw SidewalkErrors.ScanFailed { error }
        } else {
            throw SidewalkErrors.BluetoothError { error }
        }
    }

    /**
     * Both send methods delegate straight to bleManager and let its errors through unwrapped.
     */
    suspend fun sendCommand(codec: AmaCodec, command: String): Unit = bleManager.writeCommand(codec, command)

    suspend fun sendPayload(codec: AmaCodec, bytes: ByteArray, messageId: Int): Unit = bleManager.writePayload(codec, bytes, messageId)

    /**
     * Errors are logged and swallowed, so callers never see disconnect fail. suspend() waits for
     * the disconnect request to complete.
     */
    suspend fun disconnect(): Unit = try {
        logger.log(SidewalkLogLevel.INFO, "Stop BLE connection.")
        bleManager.disconnect().suspend()
    } catch (error: Throwable) {
        logger.log(SidewalkLogLevel.INFO, "Ignore the error when disconnecting BLE link, error=$error")
    }

    /** Inbound view of the link that bleManager holds. */
    val connection = Connection()

    inner class Connection {
        fun isConnected(): Boolean = bleManager.isConnected

        /** One frame's payload; a poll timeout or a bad frame throws BleProtocolException. */
        suspend fun receivePacket(codec: AmaCodec): ByteArray = try {
            bleManager.readResponse(codec, POLL_TIMEOUT_MS)
        } catch (error: TimeoutCancellationException) {
            throw SidewalkErrors.BleProtocolException.instance
        }
    }

    /** Set by startBleSpeedLog(true), it times every write until stopLog. */
    var bleSpeedLogger: BleSpeedLogger? = null
        private set

    fun startBleSpeedLog(allowDataCollection: Boolean) {
        bleSpeedLogger = if (allowDataCollection) BleSpeedLogger(logger) else null
        bleManager.sentListener = bleSpeedLogger?.let { speedLogger -> speedLogger::record }
    }

    fun stopLog() {
        bleManager.sentListener = null
    }

    enum class StreamType(val id: Int) {
        DEFAULT(0)
    }

    companion object {
        const val POLL_TIMEOUT_MS = 5_000L
    }
}
