/*
 * All GATT I/O with one accessory. It wraps a Nordic BleManager rather than extending it, because
 * its suspend API (readRssi, disconnect) clashes with BleManager's own request builders. The
 * accessory exposes AlexaUuids.ALEXA_SERVICE with a write characteristic and a read
 * characteristic that also notifies. Notifications are gathered in a buffer from which
 * readResponse cuts whole AMA frames.
 */
package app.sidewalk.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import app.ama.AmaCodec
import app.device.AlexaUuids
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors.SidewalkErrors
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.ktx.suspend

class SessionLaunchBlock(context: Context, private val logger: SidewalkLogging) {

    private val manager = Manager(context)
    private val lock = Any()
    private var inbound = ByteArray(0)
    private val arrived = Channel<Unit>(Channel.CONFLATED)

    /** Called with the size of every completed write; the connector's speed log sets it. */
    var sentListener: ((Int) -> Unit)? = null

    val isConnected: Boolean get() = manager.isConnected

    suspend fun connectGatt(device: BluetoothDevice) {
        try {
            synchronized(lock) { inbound = ByteArray(0) }
            manager.connectRequest(device).suspend()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw SidewalkErrors.ConnectError { error }
        }
    }

    suspend fun enableNotifications() = manager.notifications().suspend()

    suspend fun readCharacteristic(): ByteArray {
        var value: ByteArray? = null
        manager.read { value = it }.suspend()
        return value ?: byteArrayOf()
    }

    suspend fun writeCharacteristic(bytes: ByteArray) = manager.write(bytes).suspend()

    /** Writes a hex command, two digits per byte, as one DEFAULT-stream frame. */
    suspend fun writeCommand(codec: AmaCodec, command: String) {
        val bytes = command.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
        writeCharacteristic(codec.frame(SidewalkDeviceConnector.StreamType.DEFAULT, bytes))
    }

    /** The message id only names the write in the log; it is not part of the frame. */
    suspend fun writePayload(codec: AmaCodec, bytes: ByteArray, id: Int) {
        logger.log(SidewalkLogLevel.DEBUG, "Write payload of ${bytes.size} bytes, message id=${if (id == Int.MIN_VALUE) "none" else id}")
        writeCharacteristic(codec.frame(SidewalkDeviceConnector.StreamType.DEFAULT, bytes))
    }

    /**
     * Waits for notifications until one frame is whole and returns its payload; bytes after it
     * stay for the next call. A bad frame drops the buffer and throws BleProtocolException.
     */
    suspend fun readResponse(codec: AmaCodec, timeoutMillis: Long = RESPONSE_TIMEOUT_MS): ByteArray = withTimeout(timeoutMillis) {
        var payload = nextFrame(codec)
        while (payload == null) {
            arrived.receive()
            payload = nextFrame(codec)
        }
        payload
    }

    private fun nextFrame(codec: AmaCodec): ByteArray? = synchronized(lock) {
        val frame = try {
            codec.unframe(inbound)
        } catch (error: SidewalkErrors.BleProtocolException) {
            inbound = ByteArray(0)
            throw error
        }
        frame?.also { inbound = it.second }?.first
    }

    /** The device's signed reply arrives as an ordinary response frame. */
    suspend fun sign(codec: AmaCodec): ByteArray = readResponse(codec)

    fun disconnect(): Request = manager.disconnect().timeout(DISCONNECT_TIMEOUT_MS)

    suspend fun readRssi(): Int {
        var rssi = 0
        manager.rssi { rssi = it }.suspend()
        return rssi
    }

    private fun received(bytes: ByteArray) {
        synchronized(lock) { inbound += bytes }
        arrived.trySend(Unit)
    }

    private inner class Manager(context: Context) : BleManager(context) {
        private var writeCharacteristic: BluetoothGattCharacteristic? = null
        private var readCharacteristic: BluetoothGattCharacteristic? = null

        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            val service = gatt.getService(AlexaUuids.ALEXA_SERVICE) ?: return false
            writeCharacteristic = service.getCharacteristic(AlexaUuids.WRITE_CHARACTERISTIC)
            readCharacteristic = service.getCharacteristic(AlexaUuids.READ_CHARACTERISTIC)
            return writeCharacteristic != null && readCharacteristic != null
        }

        override fun onServicesInvalidated() {
            writeCharacteristic = null
            readCharacteristic = null
        }

        override fun log(priority: Int, message: String) {
            logger.log(if (priority >= Log.ERROR) SidewalkLogLevel.ERROR else SidewalkLogLevel.DEBUG, "BLE: $message")
        }

        fun connectRequest(device: BluetoothDevice) =
            connect(device).useAutoConnect(false).retry(CONNECT_RETRIES, CONNECT_RETRY_DELAY_MS).timeout(CONNECT_TIMEOUT_MS)

        fun notifications(): Request {
            setNotificationCallback(readCharacteristic).with { _, data -> data.value?.let(::received) }
            return enableNotifications(readCharacteristic)
        }

        fun read(onValue: (ByteArray) -> Unit): Request =
            readCharacteristic(readCharacteristic).with { _, data -> onValue(data.value ?: byteArrayOf()) }

        fun write(bytes: ByteArray): Request =
            writeCharacteristic(writeCharacteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                .split()
                .with { _, data -> sentListener?.invoke(data.size()) }

        fun rssi(onRssi: (Int) -> Unit): Request = readRssi().with { _, rssi -> onRssi(rssi) }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 15_000L
        const val CONNECT_RETRIES = 3
        const val CONNECT_RETRY_DELAY_MS = 200
        const val DISCONNECT_TIMEOUT_MS = 5_000L
        const val RESPONSE_TIMEOUT_MS = 10_000L
    }
}
