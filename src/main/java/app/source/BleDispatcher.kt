/*
 * Pulls packets from the device connection in a loop and routes each one by header field 1.
 * Packets tagged with SINGLE_QUOTE are decrypted with masterKey, parsed as ASL frames and wrapped as
 * SidewalkMessage objects. DOUBLE_QUOTE packets go raw to a HaloSession, and any other packet goes
 * to the "default" entry. Every handler comes from the shared HandlerTable lut and is cast to the
 * type the route expects, so a handler that is missing or of another type is skipped without
 * error. readBytes reads from that same "default" entry.
 */
package app.source

import app.ama.AmaCodec
import app.chars.QuoteChars
import app.coverage.AslChannel
import app.coverage.HaloSession
import app.device.HexFormatter
import app.protocol.ObservableIds
import errors.SidewalkErrors.BleProtocolException
import app.sidewalk.ble.SidewalkDeviceConnector
import app.sort.FlexCodec
import app.sort.FrameParser
import app.stream.ByteBuffer
import app.stream.PacketReader
import app.triple.AslCodec
import app.triple.AslMessageKind
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.coverage.CoverageAccessor
import com.amazon.sidewalk.coverage.CoverageResultAccessor
import com.amazon.sidewalk.coverage.CoverageTestReport
import com.amazon.sidewalk.coverage.PingPongAccessor
import com.amazon.sidewalk.coverage.PingPongLog
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import java.util.NoSuchElementException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

/**
 * Reads incoming BLE packets, decodes and decrypts them, and routes the
 * resulting messages to the handlers registered in [lut].
 */
class BleDispatcherImpl(
    val deviceConnector: SidewalkDeviceConnector,
    val amaCodec: AmaCodec,
    val flexCodec: FlexCodec,
    val masterKey: ByteArray,
    val aslCodec: AslCodec,
    val logger: SidewalkLogging,
    val errorEmitter: CoverageState,
    val lut: HandlerTable,
) {

    /**
     * Runs until the coroutine is cancelled or the link drops. A BleProtocolException only yields
     * and retries, while any other throwable is logged and passed to errorEmitter, and the loop
     * keeps going.
     */
    suspend fun dispatchLoop() {
        while (coroutineContext.isActive) {
            try { dispatchOne(deviceConnector.connection.receivePacket(amaCodec)) } catch (e: BleProtocolException) { yield() } catch (t: Throwable) { logger.log(SidewalkLogLevel.ERROR, "Failed to dispatch BLE packet, error=$t"); errorEmitter.emit(t) }
            // Checked after every packet, failed ones included, so a lost connection ends the loop
            // even right after an error.
            if (!deviceConnector.connection.isConnected()) break
            yield()
        }
    }

    suspend fun dispatchOne(packet: ByteArray) {
        val bb = ByteBuffer(packet)
        // The same buffer bb is later handed to decrypt, so the header must be decoded from it
        // first.
        val header = flexCodec.decode(bb)
        // Header bytes are compared as hex strings because ByteArray equality in Kotlin compares
        // references, not contents.
        val destinationHex = header.getField(1).value.joinToString("", transform = HexFormatter)

        if (destinationHex == QuoteChars.SINGLE_QUOTE.joinToString("", transform = HexFormatter)) {
            // Field 0x10 of the header is given to aslCodec.parse together with the decrypted
            // body.
            val checksum = header.getField(0x10).value
            val decrypted = flexCodec.decrypt(bb, header, masterKey)
            val frame = aslCodec.parse(checksum, ByteBuffer(decrypted))
            // This when covers every AslMessageKind, so a new kind must get a MessageType here.
            val msgType = when (frame.spec.kind) {
                AslMessageKind.GetKind -> MessageType.Get
                AslMessageKind.SetKind -> MessageType.Set
                AslMessageKind.NotifyKind -> MessageType.Notify
                AslMessageKind.ResponseKind -> MessageType.Response
            }
            val message = SidewalkMessage(frame.payload, MessageDescriptor(msgType, frame.spec.descriptorId))

            val ids = frame.spec.ids
            val featureId = ids.featureId
            // featureId 2 goes to the coverage and ping-pong handlers, featureId 11 goes to a
            // MessageHandler, and every other feature goes to the MessageSender.
            if (featureId == 2) {
                // Coverage test and ping-pong commands
                val commandId = ids.commandId
                when (commandId) {
                    // commandId 0 and 1 emit spec.value, or 0 when it is null.
                    0 -> (lut.lookup(QuoteChars.SINGLE_QUOTE, 0) as? CoverageAccessor)?.emit(frame.spec.value ?: 0)
                    1 -> (lut.lookup(QuoteChars.SINGLE_QUOTE, 1) as? CoverageAccessor)?.emit(frame.spec.value ?: 0)
                    2 -> {
                        val resultAccessor = lut.lookup(QuoteChars.SINGLE_QUOTE, commandId) as? CoverageResultAccessor
                        if (frame.payload.isEmpty()) logger.log(SidewalkLogLevel.ERROR, "Coverage Test: Test report size = 0")
                        // A report is parsed only for a Response with a non-empty payload, and an
                        // empty payload is logged as an error first.
                        if (frame.spec.kind == AslMessageKind.ResponseKind && frame.payload.isNotEmpty()) {
                            logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: Receive test report")
                            val reportReader = PacketReader(ByteBuffer(frame.payload))
                            // Header field 0x11 is read as an int and passed with the payload
                            // reader to build the report.
                            val sourceFormat = FrameParser.parseInt(header.getField(0x11).value)
                            val report = CoverageTestReport.fromSource(reportReader, sourceFormat)
                            logger.log(SidewalkLogLevel.DEBUG, report.log())
                            resultAccessor?.emit(report)
                        }
                    }
                    3, 4, 5 -> {
                        val pingPongAccessor = lut.lookup(QuoteChars.SINGLE_QUOTE, commandId) as? PingPongAccessor
                        // The log is parsed before the accessor is checked, so an unsupported
                        // command is logged even when no PingPongAccessor is registered.
                        val log = PingPongLog.fromSource(frame.spec.ids.commandId, PacketReader(ByteBuffer(frame.payload)), logger)
                        if (log == null) { logger.log(SidewalkLogLevel.DEBUG, "Not supported response when parse ping pong message, cmdId = ${frame.spec.ids.commandId}"); return }
                        if (pingPongAccessor == null) return
                        pingPongAccessor.emit(log)
                    }
                }
            } else if (featureId == 11) {
                // The key, SINGLE_QUOTE with byte 11 appended and hex-encoded, is read straight from
                // lut.handlers rather than through lookup.
                (lut.handlers[ObservableIds.MESSAGE] as? MessageHandler)?.handle(message)
            } else {
                (lut.lookup(QuoteChars.SINGLE_QUOTE) as? MessageSender)?.let { if (message.message.isNotEmpty()) it.channel.send(message) }
            }
        } else if (destinationHex == QuoteChars.DOUBLE_QUOTE.joinToString("", transform = HexFormatter)) {
            (lut.lookup(QuoteChars.DOUBLE_QUOTE) as? HaloSession)?.handle(packet)
        } else {
            (lut.handlers["default"] as? AslChannel)?.channel?.send(packet)
        }
    }

    /**
     * Throws NoSuchElementException when the "default" entry is not a TimedReader, and casts
     * whatever read returns to ByteArray.
     */
    suspend fun readBytes(timeoutMs: Long): ByteArray =
        (lut.handlers["default"] as? TimedReader<*> ?: throw NoSuchElementException("No default emitter provided"))
            .read(timeoutMs) as ByteArray
}
