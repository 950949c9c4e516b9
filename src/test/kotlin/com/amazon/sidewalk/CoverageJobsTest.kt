/*
 * Runs coverage tests over a secure connection made once in setUp and shared by every test. The
 * connect runs on an IO coroutine while the test thread keeps the main looper running, and the
 * device advertises only after a scan callback exists. Each test then checks one of three things
 * against what CoverageDevice recorded: the event stream from startCoverageTest, the effect of
 * stopCoverageTest, or the error that ends a start. The sniffer list collects every request to the
 * sniffer route, which answers 404.
 */
package com.amazon.sidewalk

import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.CollectingReport
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.MissingPongEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.PingEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.PongEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.TestReportEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent.TestStart
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.CoverageDevice
import standin.DeviceStandIn
import standin.SignInStandIn

@RunWith(RobolectricTestRunner::class)
class CoverageJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    private lateinit var device: DeviceStandIn
    private lateinit var coverage: CoverageDevice
    private lateinit var connection: SidewalkConnection
    /**
     * The HTTP server's thread appends to this list and the test thread reads it, so it is a
     * copy-on-write list.
     */
    private val sniffer = CopyOnWriteArrayList<String>()

    @Before fun setUp() {
        cloud = CloudStandIn.start()
        cloud.route("/api/v1/halo/sniffer") { ex, _ -> sniffer += ex.requestURI.path; 404 to null }
        device = DeviceStandIn(context).apply { powerOn() }
        coverage = CoverageDevice(device)
        val known = cloud.addDevice()
        device.txId = known.currentTxId()
        val sidewalk = Sidewalk(context, SignInStandIn())
        // The connect runs off the test thread so awaitMain can keep the main looper going while
        // the connect suspends.
        val result = CoroutineScope(Dispatchers.IO).async { sidewalk.secureConnect(SidewalkDeviceDescriptor.create(endpointIdFilter = known.endpointId)) }
        // An advertisement sent before the scanner has a callback would go unseen, so this waits
        // for one.
        awaitMain { shadowOf(device.adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 0))
        awaitMain(30_000) { result.isCompleted }
        // If the connect failed, this cast throws, and setUp fails rather than leaving connection
        // unset.
        connection = (result.getCompleted() as SidewalkResult.Success).value
    }

    @After fun tearDown() = cloud.stop()

    /**
     * Any Failure in the list throws here, so a test that uses events passes only if every result
     * succeeded.
     */
    private fun events(results: List<SidewalkResult<SidewalkCoverageTestEvent>>) = results.map { (it as SidewalkResult.Success).value }
    private fun failure(config: SidewalkCoverageTestConfig) =
        (call { connection.startCoverageTest(config).toList() }.single() as SidewalkResult.Failure).exception

    @Test fun startCoverageTestStreamsPingsPongsThenTheReport() {
        val got = events(call(40_000) { connection.startCoverageTest(SidewalkCoverageTestConfig(5, 5, true)).toList() })
        assertEquals(listOf(TestStart(5)), got.take(1))
        // got[0] is TestStart, so indices 1 to 6 hold three rounds, each a ping followed by a pong
        // or a missing pong.
        val ev = got.subList(1, 7)
        assertEquals(listOf(1, 1, 2, 2, 3, 3), ev.map {
            when (it) { is PingEvent -> it.identifier; is PongEvent -> it.identifier; is MissingPongEvent -> it.identifier; else -> -1 } })
        assertEquals(listOf(PingEvent::class, PongEvent::class, PingEvent::class, MissingPongEvent::class), ev.take(4).map { it::class })
        assertEquals(14, (ev[0] as PingEvent).outputPower)
        // The report's meanLatency of 320 below equals (400 + 240) / 2, the mean of these two
        // pongs.
        assertEquals(listOf(400, 240), listOf(ev[1], ev[5]).map { (it as PongEvent).rtt })
        assertEquals(listOf(-70, 8), (ev[1] as PongEvent).let { listOf(it.rssi, it.snr) })
        assertEquals(listOf(CollectingReport, TestReportEvent(coverage.report!!)), got.drop(7))
        // totalPkts 3 counts the pings and totalPongs 2 the pongs. meanRssi is cut to 16 bits and
        // read as signed, so 65461 reads as -75.
        assertEquals(listOf(3, 2, 320, -75), coverage.report!!.let { listOf(it.totalPkts, it.totalPongs, it.meanLatency, it.meanRssi.toShort().toInt()) })
        assertEquals(CoverageDevice.Start(5, 5, 1, 0), coverage.starts.single())
        assertEquals(emptyList<String>(), sniffer)
    }

    @Test fun stopCoverageTestEndsThePingPhaseEarlyAndTheReportStillComes() {
        // Stopping with no test running does not reach the device, so stops stays 0.
        call { connection.stopCoverageTest() }
        assertEquals(0, coverage.stops)
        val results = CopyOnWriteArrayList<SidewalkResult<SidewalkCoverageTestEvent>>()
        // A duration of 600 keeps the ping phase running long after the point where the test stops
        // it.
        val job = CoroutineScope(Dispatchers.IO).launch { connection.startCoverageTest(SidewalkCoverageTestConfig(5, 600)).collect { results += it } }
        // Seven results mean TestStart and six ping-phase events have arrived.
        awaitMain(20_000) { results.size >= 7 }
        // A second start while one is running fails with ConnectionBusy.
        assertTrue(failure(SidewalkCoverageTestConfig(5, 5)) is SidewalkError.ConnectionBusy)
        call { connection.stopCoverageTest() }
        awaitMain(20_000) { job.isCompleted }
        assertEquals(1, coverage.stops)
        // Since drop(7) is exactly the report pair, no further ping events came after the stop.
        assertEquals(listOf(CollectingReport, TestReportEvent(coverage.report!!)), events(results).drop(7))
    }

    @Test fun badStatusesAndRangesEndWithTheMappedError() {
        // Each startStatus is the status CoverageDevice answers a start with. The values 6, 33 and
        // 7 map to three different errors.
        coverage.startStatus = 6
        assertEquals(SidewalkError.OperationNotSupported, failure(SidewalkCoverageTestConfig(5, 5)))
        coverage.startStatus = 33
        assertTrue(failure(SidewalkCoverageTestConfig(5, 5)) is SidewalkError.ConnectionBusy)
        coverage.startStatus = 7
        assertTrue(failure(SidewalkCoverageTestConfig(5, 5)) is SidewalkError.DeviceReturnedError)
        // Each pair is (interval, duration). For example, (10, 5) has an interval longer than its
        // duration.
        listOf(4 to 5, 16_384 to 20_000, 10 to 5).forEach { (interval, duration) ->
            assertTrue(failure(SidewalkCoverageTestConfig(interval, duration)) is SidewalkError.InvalidInput)
        }
        // Only the three status cases reached the device. The invalid ranges were rejected before
        // any start was sent.
        assertEquals(3, coverage.starts.size)
    }
}
