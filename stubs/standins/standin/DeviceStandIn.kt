/*
 * Stand-in for the BLE accessory (a device, not rebuilt). It attaches at Robolectric's Bluetooth shadows
 * only: it powers the adapter on, hands advertisements to the scanner through the LE scanner shadow, and
 * serves the GATT link: it accepts the connection (ShadowBluetoothDevice's connection interceptor), offers
 * the Alexa service (write characteristic; read+notify characteristic with CCCD), answers the reads, takes
 * the SDK's writes through a forwarding GATT callback and notifies frames back. Every frame it reads or
 * makes goes through the project's own codecs (AmaCodec, FlexCodec, AslCodec/AslFramer) with the key it
 * agreed with the SDK in the challenge exchange.
 *
 * What travels on the link: AMA frames. A frame payload whose first byte is below 0x40 (no valid flex
 * varint prefix) is a raw halo command from the cloud (challenge 0x10, time set 0x11; [commandHandler]);
 * any other payload is a flex frame, decrypted and handed to [messageHandler].
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.ama.AmaCodec
import app.chars.QuoteChars
import app.device.AlexaUuids
import app.device.AslSequenceNumber
import app.device.CounterState
import app.sidewalk.ble.SidewalkDeviceConnector.StreamType
import app.sort.FieldTable
import app.sort.FlexCodec
import app.sort.FlexVersion
import app.sort.FlexHeader
import app.sort.LoggingSorter
import app.sort.Packet
import app.storage.SidewalkAuthRepository
import app.stream.ByteBuffer
import app.triple.AslCodec
import app.triple.AslCommandSpec
import app.triple.AslFrame
import app.triple.AslFramer
import app.triple.AslIds
import app.triple.AslMessageKind
import buffer.PayloadPool
import cloudapi.HaloService
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

class DeviceStandIn(
    private val context: Context,
    val address: String = "AA:BB:CC:DD:EE:01",
    var name: String = "Dev01",
) {
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val bluetoothDevice: BluetoothDevice = adapter.getRemoteDevice(address)

    fun powerOn() = shadowOf(adapter).setEnabled(true)

    fun powerOff() {
        shadowOf(adapter).setEnabled(false)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The advertisement: a 16-bit service UUID list (0xFE03), manufacturer data (company id, then protocol,
     * version, battery, mode, counter, frame indicator, 5-byte tx id, payload) and the complete name.
     */
    fun advertisement(txId: String, frameIndicator: Int, mode: Int = 0, version: Int = 2, protocol: Int = 1,
                      battery: Int = 2, counter: Int = 5, payload: ByteArray = byteArrayOf()): ByteArray {
        val data = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), protocol.toByte(), version.toByte(), battery.toByte(),
            mode.toByte(), counter.toByte(), frameIndicator.toByte()) + txId.chunked(2).map { it.toInt(16).toByte() } + payload
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 1, 6, 3, 3, 3, 0xFE.toByte(), (data.size + 1).toByte(), 0xFF.toByte()) + data +
            byteArrayOf((nameBytes.size + 1).toByte(), 9) + nameBytes
    }

    /** Advertises [bytes] once with [rssi]: to a running scan, or replayed to the next scan that starts. */
    fun advertise(bytes: ByteArray, rssi: Int = -60) {
        val result = ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        if (scanner.scanCallbacks.isEmpty()) scanner.addScanResult(result)
        else scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ---- GATT link ----

    /** What the read characteristic answers first: protocol version, OTA protocol version. */
    var protocolVersion = byteArrayOf(1, 1)
    /** Replies to the two device-info writes, in order. */
    var deviceInfoReplies = listOf(byteArrayOf(1, 0, 3), byteArrayOf(0, 0, 0, 0x0F))
    /** Tx id the device names itself by in the frames it sends (field 2). */
    var txId: String = "0000000000"
    /** Session key agreed with the SDK (challenge exchange); kept across connections. */
    var key: ByteArray? = null

    val ama get() = AmaCodec(protocolVersion[0].toInt(), protocolVersion[1].toInt())
    private val logger = SidewalkLogging { _, _ -> }
    val flexCodec by lazy { FlexCodec(context, SidewalkAuthRepository(context, HaloService.createService(context, "https://localhost/"),
        SignInStandIn(), logger), logger, PayloadPool(4), AslSequenceNumber(AslSequenceNumber.flexRange), LoggingSorter(logger), CounterState(0)) }
    val aslCodec = AslCodec(logger, AslSequenceNumber(AslSequenceNumber.range), AslFramer())
    private val aslSeq = AslSequenceNumber(AslSequenceNumber.range)

    /** One decrypted frame the SDK wrote: the ASL frame, its message view and the flex header. */
    class Received(val frame: AslFrame, val header: FieldTable) {
        val message = SidewalkMessage(frame.payload, MessageDescriptor(MessageType.entries[frame.spec.kind.ordinal], frame.spec.descriptorId))
    }

    val received = CopyOnWriteArrayList<Received>()
    /** Raw halo commands the SDK wrote (challenge, time set, and any other). */
    val commands = CopyOnWriteArrayList<ByteArray>()
    /** Cloud times (seconds) the device was set to by time-set commands. */
    val timeSets = CopyOnWriteArrayList<Long>()
    var connections = 0
        private set
    /** The read (0: protocol version, 1: device information, 2: features) and the write of a link answered with a GATT failure; -1: none. */
    var failedRead = -1
    var failedWrite = -1

    /** Answers decrypted ASL frames; replace or chain it to answer coverage/registration commands. */
    var messageHandler: (Received) -> Unit = {}
    /** Answers raw halo commands; replace or chain it (call [answerCommand] for the ones it leaves). */
    var commandHandler: (ByteArray) -> Unit = ::answerCommand

    private var gatt: BluetoothGatt? = null
    private var callback: BluetoothGattCallback? = null
    private lateinit var readCharacteristic: BluetoothGattCharacteristic
    private var infoWrites = 0
    private var reads = 0
    private var writes = 0
    private var inbound = ByteArray(0)
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()

    val isConnected get() = gatt?.let { shadowOf(it).isConnected } ?: false

    init {
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(::accept)
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(AlexaUuids.ALEXA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(AlexaUuids.WRITE_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        readCharacteristic = BluetoothGattCharacteristic(AlexaUuids.READ_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        readCharacteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(readCharacteristic)
        readCharacteristic.value = protocolVersion
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        val real = shadow.gattCallback
        shadow.setGattCallback(Forwarder(real))
        this.gatt = gatt
        callback = real
        infoWrites = 0
        reads = 0
        writes = 0
        inbound = ByteArray(0)
        connections++
        main.post { gatt.connect() }
    }

    private fun written(bytes: ByteArray) {
        if (infoWrites < deviceInfoReplies.size) {
            readCharacteristic.value = deviceInfoReplies[infoWrites++]
            return
        }
        inbound += bytes
        while (true) {
            val (payload, rest) = ama.unframe(inbound) ?: break
            inbound = rest
            if (payload.isNotEmpty() && (payload[0].toInt() and 0xC0) == 0) {
                commands += payload
                commandHandler(payload)
            } else {
                val k = checkNotNull(key) { "flex frame before a key was agreed" }
                val got = runBlocking {
                    val bb = ByteBuffer(payload)
                    val header = flexCodec.decode(bb)
                    val plain = flexCodec.decrypt(bb, header, k)
                    Received(aslCodec.parse(header.getField(16).value, ByteBuffer(plain)), header)
                }
                received += got
                messageHandler(got)
            }
        }
    }

    /** Notifies [payload] as one AMA frame, in 20-byte notifications (the default MTU), on the main looper. */
    fun notify(payload: ByteArray) {
        val frame = ama.frame(StreamType.DEFAULT, payload)
        main.post {
            val g = gatt ?: return@post
            frame.toList().chunked(20).forEach { callback?.onCharacteristicChanged(g, readCharacteristic, it.toByteArray()) }
        }
    }

    /** Sends an ASL frame encrypted under [key] to [route] (0x27 device app, 0x22 halo/cloud); returns the flex bytes. */
    fun sendMessage(kind: AslMessageKind, id: Int, payload: ByteArray, value: Int? = null, route: ByteArray = QuoteChars.SINGLE_QUOTE): ByteArray {
        val asl = AslFramer().frame(AslCommandSpec(kind, AslIds(id ushr 8, id and 0xFF), id, value), false, 0, 1, 0, aslSeq.next(), payload)
        val txIdBytes = txId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val flex = flexCodec.encode("device", FlexHeader.DefaultHeader(route), Packet.Outbound(txIdBytes), FlexVersion.Current, checkNotNull(key), asl)
        notify(flex)
        return flex
    }

    /** Default answers to raw halo commands: the challenge (0x10) and the time set (0x11). */
    fun answerCommand(command: ByteArray) {
        when (command[0].toInt()) {
            0x10 -> answerChallenge(command)
            0x11 -> timeSets += BigInteger(1, command.copyOfRange(1, 5)).toLong()
        }
    }

    /**
     * Challenge: 0x10 | mobile public key (65) | mobile nonce (16) | cloud challenge (16). Answers
     * device public key (65) | device nonce (16) | HMAC-SHA256(challenge, devicePub|deviceNonce|mobileNonce),
     * and keeps SHA-256(ECDH secret | mobile nonce | device nonce)[0..16] as the session key.
     */
    private fun answerChallenge(command: ByteArray) {
        val mobilePub = command.copyOfRange(1, 66)
        val mobileNonce = command.copyOfRange(66, 82)
        val challenge = command.copyOfRange(82, 98)
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val params = (pair.public as ECPublicKey).params
        val mobileKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(
            ECPoint(BigInteger(1, mobilePub.copyOfRange(1, 33)), BigInteger(1, mobilePub.copyOfRange(33, 65))), params))
        val secret = KeyAgreement.getInstance("ECDH").run { init(pair.private); doPhase(mobileKey, true); generateSecret() }
        val w = (pair.public as ECPublicKey).w
        val devicePub = byteArrayOf(4) + w.affineX.fixed() + w.affineY.fixed()
        val deviceNonce = ByteArray(16).also(random::nextBytes)
        key = MessageDigest.getInstance("SHA-256").digest(secret + mobileNonce + deviceNonce).copyOf(16)
        notify(devicePub + deviceNonce + proof(challenge, devicePub + deviceNonce + mobileNonce))
    }

    private fun BigInteger.fixed() = toByteArray().let { if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }

    /** Forwards every GATT callback to the SDK's, after taking the writes to the write characteristic. */
    private inner class Forwarder(private val real: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid == AlexaUuids.WRITE_CHARACTERISTIC) {
                if (writes++ == failedWrite) return real.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE)
                written(c.value)
            }
            real.onCharacteristicWrite(g, c, status)
        }
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = real.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = real.onServicesDiscovered(g, status)
        @Deprecated("") override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = real.onCharacteristicRead(g, c, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) =
            real.onCharacteristicRead(g, c, v, if (reads++ == failedRead) BluetoothGatt.GATT_FAILURE else status)
        @Deprecated("") override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = real.onDescriptorRead(g, d, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = real.onDescriptorWrite(g, d, status)
        @Deprecated("") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = real.onCharacteristicChanged(g, c)
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) = real.onCharacteristicChanged(g, c, v)
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = real.onReadRemoteRssi(g, rssi, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = real.onMtuChanged(g, mtu, status)
        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = real.onPhyUpdate(g, tx, rx, status)
        override fun onPhyRead(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = real.onPhyRead(g, tx, rx, status)
        override fun onReliableWriteCompleted(g: BluetoothGatt, status: Int) = real.onReliableWriteCompleted(g, status)
        override fun onServiceChanged(g: BluetoothGatt) = real.onServiceChanged(g)
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** The proof the cloud checks: HMAC-SHA256 keyed by its challenge. */
        fun proof(challenge: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(challenge, "HmacSHA256")); doFinal(data) }
    }
}
