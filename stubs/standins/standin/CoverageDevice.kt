/*
 * Stand-in for the BLE accessory's coverage-test feature (ASL feature 2), installed on a DeviceStandIn as its
 * messageHandler (chaining the previous one). It answers start (0x0200) with [startStatus], then sends a TX
 * ping (0x0204) for each of [rounds], followed by an RX pong (0x0203) or a missing pong (0x0205); it answers
 * stop (0x0201) with status 0, and the result Get (0x0202) with a report it computes from the pings and pongs
 * it sent. Payloads are written with the project's BufferWriter; the report frame carries header field 17,
 * which FlexCodec.encode doesn't add, so its flex header is built with FieldTable/Tlv/Frame and sealed
 * (AES-128-GCM, AAD = header without the tag) with the key the device shares with the SDK.
 */
package standin

import app.chars.QuoteChars
import app.sort.FieldTable
import app.sort.FlexVersion
import app.sort.Frame
import app.sort.Tlv
import app.stream.Buffer
import app.stream.BufferWriter
import app.stream.ByteBuffer
import app.stream.PacketReader
import app.triple.AslCodec
import app.triple.AslMessageKind
import buffer.PayloadPool
import bytes.encodeToBytes
import com.amazon.sidewalk.coverage.SidewalkCoverageTestReport
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking

class CoverageDevice(private val device: DeviceStandIn) {
    /** One ping; [rttMs] (a multiple of 4) null means its pong goes missing. */
    class Round(val id: Int, val rttMs: Int?, val rssi: Int = -70, val snr: Int = 6)
    /** The start fields the SDK sent: interval, duration, progress flag, data-collection flag. */
    data class Start(val interval: Int, val duration: Int, val progress: Int, val dataCollection: Int)

    var startStatus = 0
    var rounds = listOf(Round(1, 400, -70, 8), Round(2, null), Round(3, 240, -80, 4))
    val linkType = 2
    val outputPower = 14
    val address = byteArrayOf(0xA1.toByte(), 0x22, 0x33, 0x44, 0x55)
    val starts = CopyOnWriteArrayList<Start>()
    var stops = 0
        private set
    /** The report as last sent, with each field as it travels (means as u16, std = sqrt of the u8 variance). */
    var report: SidewalkCoverageTestReport? = null
        private set
    private var baseSec = 0L
    private var interval = 5
    private var flexSeq = 0
    private val pool = PayloadPool(1)

    init {
        val previous = device.messageHandler
        device.messageHandler = { previous(it); handle(it) }
    }

    private fun handle(r: DeviceStandIn.Received) {
        when (r.frame.spec.descriptorId) {
            0x0200 -> {
                starts += runBlocking { PacketReader(ByteBuffer(r.frame.payload)).run {
                    readBits(9); val progress = readBits(3); readBits(3); val data = readBits(1); readBits(2)
                    Start(readBits(14), readUnsignedShort(), progress, data)
                } }
                interval = starts.last().interval
                device.sendMessage(AslMessageKind.ResponseKind, 0x0200, byteArrayOf(), value = startStatus)
                if (startStatus == 0) sendRounds()
            }
            0x0201 -> { stops++; device.sendMessage(AslMessageKind.ResponseKind, 0x0201, byteArrayOf(), value = 0) }
            0x0202 -> sendReport()
        }
    }

    private fun bytes(block: BufferWriter.() -> Unit) = Buffer().also { BufferWriter(it).apply { block(); flush() } }.bytes
    private fun BufferWriter.signed(v: Int, bits: Int) = write(v and ((1 shl bits) - 1), bits)
    private fun BufferWriter.time(sec: Long, units: Int) { write((sec ushr 32).toInt(), 32); write(sec.toInt(), 32); signed(units, 16); signed(20, 16) }

    private fun sendRounds() {
        baseSec = System.currentTimeMillis() / 1000 - 315964782L
        rounds.forEachIndexed { i, round ->
            val sec = baseSec + i * interval
            device.sendMessage(AslMessageKind.NotifyKind, 0x0204, bytes { write(4, 4); write(linkType, 4); signed(outputPower, 8); signed(round.id, 16); time(sec, 0) })
            if (round.rttMs != null) device.sendMessage(AslMessageKind.NotifyKind, 0x0203, bytes {
                write(3, 4); write(linkType, 4); signed(round.snr, 8); signed(round.rssi, 8); signed(round.id, 16); time(sec, round.rttMs / 4)
            })
            else device.sendMessage(AslMessageKind.NotifyKind, 0x0205, bytes { signed(round.id, 16) })
        }
    }

    private fun sendReport() {
        val pongs = rounds.filter { it.rttMs != null }
        fun mean(f: (Round) -> Int) = if (pongs.isEmpty()) 0 else pongs.sumOf(f) / pongs.size
        fun variance(f: (Round) -> Int) = if (pongs.isEmpty()) 0 else
            (pongs.sumOf { (f(it) - mean(f)).let { d -> d * d } }.toDouble() / pongs.size).roundToInt().coerceIn(0, 255)
        val sent = SidewalkCoverageTestReport(linkType, outputPower, pongs.size, rounds.size, mean { it.rssi } and 0xFFFF,
            mean { it.snr } and 0xFFFF, Math.sqrt(variance { it.rssi }.toDouble()), Math.sqrt(variance { it.snr }.toDouble()), mean { it.rttMs!! })
        val payload = bytes {
            write(0, 4); write(linkType, 4); writeUInt16(outputPower); write(sent.totalPongs, 32); write(sent.totalPkts, 32)
            writeUInt16(sent.meanRssi); writeUInt16(sent.meanSnr); writeUInt8(variance { it.rssi }); writeUInt8(variance { it.snr })
            write(sent.meanLatency, 32); writeBytes(address)
        }
        report = sent
        val asl = device.aslCodec.encode(0, false, 0x0202, AslMessageKind.ResponseKind, 1, 0, payload)
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val table = FieldTable(listOf(Tlv(1, QuoteChars.SINGLE_QUOTE), Tlv(2, device.txId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()),
            Tlv(3, byteArrayOf(0)), Tlv(4, byteArrayOf(FlexVersion.Current.code.toByte())), Tlv(5, iv), Tlv(16, AslCodec.crc32(asl)),
            Tlv(17, byteArrayOf(1)), Tlv(28, encodeToBytes(++flexSeq))))
        val sealed = pool.withCipher { c ->
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(checkNotNull(device.key), "AES"), GCMParameterSpec(128, iv))
            c.updateAAD(table.encodedBytes.value)
            c.doFinal(asl)
        }
        val cut = sealed.size - 16
        device.notify(Frame(FieldTable(table.fields.values + Tlv(35, sealed.copyOfRange(cut, sealed.size))), sealed.copyOfRange(0, cut)).encoded.value)
    }
}
