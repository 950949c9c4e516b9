/*
 * Runs device frames through the codecs and the BLE dispatcher. An ASL payload from AslCodec or
 * AslFramer is sealed by FlexCodec under a fixed 16-byte key. It is read back in order:
 * flex.decode reads the header from a ByteBuffer, flex.decrypt takes that same buffer with the
 * decoded header, and asl.parse pairs header field 16 with the plaintext. The same frames are then
 * given to BleDispatcherImpl to show which channel each one reaches. The failure tests pin the
 * exception type for each kind of bad input.
 */
package app

import app.ama.AmaCodec
import app.chars.QuoteChars
import app.codec.ProtocolVersionDecoder
import app.coverage.AslChannel
import app.coverage.AslRoute
import app.coverage.CommandRoute
import app.coverage.CoverageTestChannel
import app.coverage.DestinationRoute
import app.coverage.HaloChannel
import app.coverage.HaloRoute
import app.device.AslSequenceNumber
import app.device.CounterState
import app.errors.StateError
import app.protocol.DeviceScanner
import app.sidewalk.ble.SidewalkDeviceConnector
import app.sidewalk.ble.SidewalkDeviceConnector.StreamType
import app.sort.FieldTable
import app.sort.FlexCodec
import app.sort.FlexVersion
import app.sort.FrameParser
import app.sort.FlexHeader
import app.sort.LoggingSorter
import app.sort.Packet
import app.sort.error.UnknownFieldException
import app.source.BleDispatcherImpl
import app.source.CoverageState
import app.source.HandlerTable
import app.storage.SidewalkAuthRepository
import app.stream.ByteBuffer
import app.stream.PacketReader
import app.triple.AslCodec
import app.triple.AslCommandSpec
import app.triple.AslFramer
import app.triple.AslIds
import app.triple.AslMessageKind
import buffer.PayloadPool
import cloudapi.HaloService
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.coverage.CoverageAccessor
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import errors.SidewalkErrors
import java.io.IOException
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.SignInStandIn

@RunWith(RobolectricTestRunner::class)
class CodecRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logger = SidewalkLogging { _, _ -> }
    /**
     * The repository is needed only to construct flex and the DeviceScanner, and the logger drops
     * every line.
     */
    private val repo = SidewalkAuthRepository(context, HaloService.createService(context, "https://localhost/"), SignInStandIn(), logger)
    private val flex = FlexCodec(context, repo, logger, PayloadPool(2), AslSequenceNumber(AslSequenceNumber.flexRange), LoggingSorter(logger), CounterState(0))
    private val asl = AslCodec(logger, AslSequenceNumber(AslSequenceNumber.range, 1), AslFramer())
    /**
     * The key bytes are 0 to 15, and every encode and every successful decrypt uses this key; the
     * auth-tag test also tries a different 16-byte key.
     */
    private val key = ByteArray(16) { it.toByte() }

    /** A device frame: ASL (kind, id, optional status value) sealed in a flex frame to [route]. */
    private fun frame(route: ByteArray, id: Int, payload: ByteArray, kind: AslMessageKind = AslMessageKind.NotifyKind, value: Int? = null) =
        flex.encode("ep", FlexHeader.DefaultHeader(route), Packet.Outbound(byteArrayOf(1, 2, 3, 4, 5)), FlexVersion.Current, key,
            AslFramer().frame(AslCommandSpec(kind, AslIds(id ushr 8, id and 0xFF), id, value), false, 0, 1, 0, 7, payload))

    /**
     * Builds the ASL bytes with asl.encode and seals them as Legacy with an Inbound packet,
     * whereas frame() uses AslFramer with Current and Outbound.
     */
    @Test fun flexAndAslRoundTripThroughEncryption() = runBlocking<Unit> {
        val plain = asl.encode(AslMessageKind.SetKind, 0x0B, 0x02, byteArrayOf(4, 5, 6))
        val bytes = flex.encode("ep", FlexHeader.DefaultHeader(QuoteChars.SINGLE_QUOTE), Packet.Inbound(byteArrayOf(9, 9)), FlexVersion.Legacy, key, plain)
        val bb = ByteBuffer(bytes)
        val header = flex.decode(bb)
        // Header fields 1, 3 and 4 are parsed as integers: field 1 gives 0x27, the character code
        // of the single-quote route, and fields 3 and 4 give 1 and 0.
        assertEquals(listOf(0x27, 1, 0), listOf(1, 3, 4).map { FrameParser.parseInt(header.getField(it).value) })
        val frame = asl.parse(header.getField(16).value, ByteBuffer(flex.decrypt(bb, header, key)))
        // The ids 0x0B and 0x02 come back as AslIds(0x0B, 2) and as the combined id 0x0B02, which
        // is 0x0B shl 8 or 2. The value is null because encode was given none.
        assertEquals(AslCommandSpec(AslMessageKind.SetKind, AslIds(0x0B, 2), 0x0B02, null), frame.spec)
        assertArrayEquals(byteArrayOf(4, 5, 6), frame.payload)
    }

    /**
     * Both failures surface only in decrypt: flex.decode still reads the header of the altered
     * frame without throwing.
     */
    @Test fun tamperedFrameOrWrongKeyFailsTheAuthTag() = runBlocking<Unit> {
        val bytes = frame(QuoteChars.SINGLE_QUOTE, 0x0B01, byteArrayOf(1, 2, 3))
        // copyOf keeps bytes intact for the wrong-key case. The last byte is raised by one, and
        // toByte wraps 0xFF to 0x00.
        val tampered = bytes.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        for ((input, k) in listOf(tampered to key, bytes to ByteArray(16))) {
            val bb = ByteBuffer(input)
            val header = flex.decode(bb)
            assertThrows(AEADBadTagException::class.java) { runBlocking { flex.decrypt(bb, header, k) } }
        }
    }

    @Test fun headerSequenceAndChecksumRules() = runBlocking<Unit> {
        val empty = FieldTable(emptyList())
        // An empty FieldTable still answers field 4 with a single zero byte, but an id such as 99
        // throws UnknownFieldException.
        assertArrayEquals(byteArrayOf(0), empty.getField(4).value)
        assertThrows(UnknownFieldException::class.java) { empty.getField(99) }
        // A payload starting below 0x40 has the invalid size prefix 0b00, so it is never a flex frame.
        val bad = assertThrows(RuntimeException::class.java) { runBlocking { flex.decode(ByteBuffer(byteArrayOf(0x10, 1, 2))) } }
        assertEquals("Invalid sequence size: 0b00", bad.message)
        val plain = asl.encode(AslMessageKind.GetKind, 2, 2, byteArrayOf())
        // A well-formed GetKind payload still fails with IOException when asl.parse gets four zero
        // bytes as the header field instead of one read from a flex header.
        assertThrows(IOException::class.java) { runBlocking { asl.parse(byteArrayOf(0, 0, 0, 0), ByteBuffer(plain)) } }
        assertThrows(StateError::class.java) { runBlocking { ProtocolVersionDecoder.decode(PacketReader(ByteBuffer(byteArrayOf(1)))) } }
    }

    @Test fun amaFramesSpanNotificationsAndRejectUnknownStreams() {
        val ama = AmaCodec(1, 1)
        val framed = ama.frame(StreamType.DEFAULT, ByteArray(300) { it.toByte() })
        // The first 100 bytes of a frame holding 300 payload bytes are not enough, so unframe
        // returns null instead of throwing.
        assertNull(ama.unframe(framed.copyOf(100)))
        // The one extra byte after the frame comes back as rest, beside the whole 300-byte
        // payload.
        val (payload, rest) = ama.unframe(framed + byteArrayOf(7))!!
        assertEquals(listOf(300, 1), listOf(payload.size, rest.size))
        // These four-byte headers name no known stream, so unframe throws BleProtocolException
        // instead of returning null.
        assertThrows(SidewalkErrors.BleProtocolException::class.java) { ama.unframe(byteArrayOf(5, 0, 0, 0)) }
        assertThrows(SidewalkErrors.BleProtocolException::class.java) { ama.unframe(byteArrayOf(0, 1, 0, 0)) }
    }

    @Test fun dispatcherRoutesByHeaderAndCommandId() = runBlocking<Unit> {
        val state = CoverageState()
        val messages = HaloChannel(state, Channel(Channel.CONFLATED))
        val status = CoverageAccessor(state)
        val others = CoverageTestChannel(state, Channel(4))
        val raw = AslChannel(state, Channel(4))
        // The single-quote route bytes appear in three entries. Frames on that route therefore
        // reach different channels depending on kind and command id, as the assertions below show.
        val lut = HandlerTable(DestinationRoute(QuoteChars.SINGLE_QUOTE) to others, HaloRoute(QuoteChars.SINGLE_QUOTE) to messages,
            CommandRoute(QuoteChars.SINGLE_QUOTE, 0) to status, AslRoute to raw)
        val connector = SidewalkDeviceConnector(context, DeviceScanner(context, repo, logger), logger)
        // The dispatcher gets the same flex codec, key and asl codec that the test encodes with,
        // so it can open the frames built by frame().
        val dispatcher = BleDispatcherImpl(connector, AmaCodec(1, 1), flex, key, asl, logger, state, lut)

        dispatcher.dispatchOne(frame(QuoteChars.SINGLE_QUOTE, 0x0B07, byteArrayOf(1)))
        // A notify with id 0x0B07 on the single-quote route arrives on messages, the HaloRoute
        // channel.
        assertEquals(MessageDescriptor(MessageType.Notify, 0x0B07), withTimeout(5000) { messages.observe().first() }.descriptor)
        dispatcher.dispatchOne(frame(QuoteChars.SINGLE_QUOTE, 0x0200, byteArrayOf(), AslMessageKind.ResponseKind, value = 6))
        // The response's status value 6 is what status.read returns, after waiting up to 5000 ms.
        assertEquals(6, status.read(5000))
        dispatcher.dispatchOne(frame(QuoteChars.SINGLE_QUOTE, 0x0301, byteArrayOf(2)))
        // This frame has the same route and kind as the 0x0B07 frame, yet id 0x0301 goes to
        // others, the DestinationRoute channel.
        assertEquals(MessageDescriptor(MessageType.Notify, 0x0301), others.channel.receive().descriptor)
        val unrouted = frame(QuoteChars.HASH, 0x0101, byteArrayOf(3))
        dispatcher.dispatchOne(unrouted)
        // A frame on the hash route matches no entry, and readBytes returns it still encrypted,
        // byte for byte as it was sent.
        assertArrayEquals(unrouted, dispatcher.readBytes(5000))
    }
}
