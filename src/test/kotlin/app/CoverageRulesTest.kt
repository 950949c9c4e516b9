/*
 * Decodes coverage-test reports and ping/pong logs from bytes written field by field with
 * BufferWriter, and checks how coverage errors map to public SidewalkError values. Each input goes
 * through bytes(), then a PacketReader over a ByteBuffer, then a fromSource or parse call. The bit
 * widths written here therefore fix the layout those readers are expected to read.
 */
package app

import app.device.SidewalkAuth
import app.stream.Buffer
import app.stream.BufferWriter
import app.stream.ByteBuffer
import app.stream.PacketReader
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.coverage.CoverageTestReport
import com.amazon.sidewalk.coverage.PingPongLog
import com.amazon.sidewalk.coverage.SidewalkCoverageTestReport
import com.amazon.sidewalk.errors.SidewalkError
import errors.CoverageError
import errors.MetricsError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoverageRulesTest {
    private val logger = SidewalkLogging { _, _ -> }
    /**
     * flush runs before the Buffer's bytes are taken, so that everything the block wrote is in the
     * result.
     */
    private fun bytes(block: BufferWriter.() -> Unit) = Buffer().also { BufferWriter(it).apply { block(); flush() } }.bytes
    private fun reader(b: ByteArray) = PacketReader(ByteBuffer(b))
    /**
     * Writes a time block: a zero 32-bit word, 32-bit seconds, a 16-bit unit count and a trailing
     * 16-bit 20. time(10, 100) gives gpsTimeStamp 10400, so each unit is 4 ms.
     */
    private fun BufferWriter.time(sec: Long, units: Int) { write(0, 32); write(sec.toInt(), 32); writeUInt16(units); writeUInt16(20) }

    @Test fun reportReadsItsFieldsStdAsRootOfVarianceAndTheAddressByItsLengthBits() = runBlocking<Unit> {
        val body = bytes {
            write(0xF, 4); write(3, 4); writeUInt16(20); write(7, 32); write(9, 32); writeUInt16(0xFFB5); writeUInt16(6)
            writeUInt8(16); writeUInt8(9); write(320, 32); writeBytes(byteArrayOf(0xA1.toByte(), 2, 3, 4, 0x0F))
        }
        val report = CoverageTestReport.fromSource(reader(body), 1)
        // The leading 0xF nibble is not part of the public report. The 8-bit values 16 and 9 come
        // back as 4.0 and 3.0, their square roots.
        assertEquals(SidewalkCoverageTestReport(3, 20, 7, 9, 0xFFB5, 6, 4.0, 3.0, 320), report.toPublic())
        assertEquals("a10203040f", report.receiverAddress)
        assertEquals(7f / 9, report.successRate)
        val addresses = listOf(byteArrayOf(0x20), byteArrayOf(0x00, 1), byteArrayOf(0x60, 1), byteArrayOf())
            .map { runBlocking { CoverageTestReport.parseReceiverAddress(reader(it)) } }
        // Only the input starting with 0x20 yields an address, a single byte. The other first
        // bytes and the empty input all give the ten-character zero default.
        assertEquals(listOf("20", "0000000000", "0000000000", "0000000000"), addresses)
    }

    @Test fun pingPongLogsDecodeByCommandId() = runBlocking<Unit> {
        val pong = PingPongLog.fromSource(3, reader(bytes { write(3, 4); write(2, 4); writeUInt8(0xFB); writeUInt8(0xB0); writeUInt16(0xFFFE); time(10, 100) }), logger) as PingPongLog.Pong
        // These fields are read as signed: 0xFFFE gives identifier -2, 0xB0 gives rssi -80 and
        // 0xFB gives snr -5. snr is written before rssi, and packetLength is the 20 that time()
        // writes last.
        assertEquals(listOf(-2, 2, -80, -5, 20), listOf(pong.identifier, pong.linkType, pong.rssi, pong.snr, pong.packetLength))
        assertEquals(listOf(315964792400L, 10400L), listOf(pong.timeStamp, pong.gpsTimeStamp))
        val ping = PingPongLog.fromSource(4, reader(bytes { write(4, 4); write(1, 4); writeUInt8(14); writeUInt16(7); time(10, 0) }), logger) as PingPongLog.Ping
        assertEquals(listOf(7, 1, 14), listOf(ping.identifier, ping.linkType, ping.outputPower))
        // The ping's time(10, 0) is 100 units, which is 400 ms, earlier than the pong's.
        assertEquals(400L, pong.timeStamp - ping.timeStamp)
        val missing = PingPongLog.fromSource(5, reader(bytes { writeUInt16(9) }), logger) as PingPongLog.MissingPong
        // A MissingPong reads only the 16-bit identifier, and its timeStamp is only checked to be
        // a whole number of seconds.
        assertEquals(listOf(9L, 0L), listOf(missing.identifier.toLong(), missing.timeStamp % 1000))
        // Command id 2 yields null rather than a log.
        assertNull(PingPongLog.fromSource(2, reader(byteArrayOf()), logger))
    }

    @Test fun coverageErrorsMapToPublicErrors() {
        val mapped = listOf(CoverageError.CoverageNotConnectedError, CoverageError.CoverageBusyError, CoverageError.CoverageReturnedError)
            .map { SidewalkAuth.toSidewalkError(it) }
        assertEquals(listOf(SidewalkError.DeviceNotRegistered, SidewalkError.BluetoothDisconnected), mapped.take(2))
        assertTrue(mapped[2] is SidewalkError.DeviceReturnedError)
        assertTrue(SidewalkAuth.toSidewalkError(MetricsError.UploadFailed("503")) is SidewalkError.MetricsUploadFailed)
    }
}
