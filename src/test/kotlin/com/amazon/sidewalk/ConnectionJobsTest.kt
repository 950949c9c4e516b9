/*
 * Tests the connection life cycle of the public Sidewalk API (scan, secureConnect, write,
 * subscribe and disconnect) with a DeviceStandIn powered on under Robolectric and the cloud from
 * CloudStandIn. setUp registers one device with the cloud and makes the BLE device advertise that
 * device's txId, so scanned() can find it and connected() can secure a link to it. Suspending SDK
 * calls run on Dispatchers.IO, either through call or directly with async, while the test thread
 * waits in awaitMain. The assertions read counters kept by the device and by cloud.connect.
 */
package com.amazon.sidewalk

import android.content.Context
import app.chars.QuoteChars
import app.triple.AslMessageKind
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.DeviceStandIn
import standin.SignInStandIn
import standin.connect

/** Runs [block] off the main thread while the main looper runs; returns its result. */
fun <T> call(timeoutMs: Long = 30_000, block: suspend () -> T): T {
    // The block runs on Dispatchers.IO, which leaves the test thread free to run the main looper
    // in awaitMain until the Deferred completes.
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    awaitMain(timeoutMs) { result.isCompleted }
    // getCompleted returns the value or rethrows the block's exception, and it is reached only
    // after awaitMain has seen completion.
    return result.getCompleted()
}

@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    private lateinit var device: DeviceStandIn
    private lateinit var known: CloudStandIn.Device
    /**
     * lazy delays construction until first use in a test, which is after setUp has started the
     * cloud and the device.
     */
    private val sidewalk by lazy { Sidewalk(context, SignInStandIn()) }

    @Before fun setUp() {
        cloud = CloudStandIn.start()
        device = DeviceStandIn(context).apply { powerOn() }
        known = cloud.addDevice()
        // The BLE device advertises as the device the cloud knows.
        device.txId = known.currentTxId()
    }

    @After fun tearDown() {
        Sidewalk.logger = null
        cloud.stop()
    }

    /**
     * True while the shadow BLE scanner holds a scan callback, that is, while a scan is running.
     */
    private fun scanning() = shadowOf(device.adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()

    /** The device as scan() finds it, advertising beacon [version]. */
    private fun scanned(version: Int = 2): SidewalkDevice {
        val (results, cancel) = collectAll(sidewalk.scan())
        awaitMain(::scanning)
        device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 0, version = version))
        awaitMain { results.isNotEmpty() }
        cancel()
        awaitMain { !scanning() }
        // If the first result is a failure, this cast throws ClassCastException.
        return (results.first() as SidewalkResult.Success).value
    }

    private fun connected(): SidewalkConnection {
        val found = scanned()
        return (call { sidewalk.secureConnect(found) } as SidewalkResult.Success).value
    }

    @Test fun secureConnectRunsTheChallengeOnceThenUsesTheStoredKey() {
        val connection = connected()
        assertTrue(connection.isAvailable())
        // The first connect leaves one verified cloud session.
        assertEquals(1, cloud.connect.sessions.values.count { it.verified })
        call { connection.disconnect() }
        // Reconnecting by endpoint id needs a scan, so the device advertises again once scanning
        // starts.
        val again = CoroutineScope(Dispatchers.IO).async { sidewalk.secureConnect(SidewalkDeviceDescriptor.create(endpointIdFilter = known.endpointId)) }
        awaitMain(::scanning)
        device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 0))
        awaitMain(20_000) { again.isCompleted }
        assertTrue(again.getCompleted() is SidewalkResult.Success)
        // Both connections together made two BLE connections, still one cloud session, and one
        // device command starting with byte 0x10.
        assertEquals(listOf(2, 1, 1), listOf(device.connections, cloud.connect.sessions.size, device.commands.count { it[0] == 0x10.toByte() }))
    }

    @Test fun secureConnectFailsOnAnEmptyDescriptorAndOnAMissingDevice() {
        assertEquals(SidewalkError.EmptyDeviceDescriptor, (call { sidewalk.secureConnect(SidewalkDeviceDescriptor.create()) } as SidewalkResult.Failure).exception)
        val missing = call { sidewalk.secureConnect(SidewalkDeviceDescriptor.create(endpointIdFilter = "EP-none")) }
        assertTrue(missing is SidewalkResult.Failure)
        // Neither failure made a BLE connection.
        assertEquals(0, device.connections)
    }

    @Test fun secureConnectNamesTheDeviceInformationStepThatFailed() {
        val found = scanned()
        // Setting failedRead to 1 makes the device-information read fail; -1 clears it before the
        // write fault is set.
        device.failedRead = 1
        val read = (call { sidewalk.secureConnect(found) } as SidewalkResult.Failure).exception?.message.orEmpty()
        // The message doubles as the assertion message, so a failing run shows what was read.
        assertTrue(read, "Read device information failed" in read)
        device.failedRead = -1
        device.failedWrite = 1
        val write = (call { sidewalk.secureConnect(found) } as SidewalkResult.Failure).exception?.message.orEmpty()
        assertTrue(write, "Write device features failed" in write)
    }

    @Test fun versionThreeBeaconSyncsTimeThenReconnects() {
        val v3 = scanned(version = 3)
        val result = CoroutineScope(Dispatchers.IO).async { sidewalk.secureConnect(v3) }
        // The version 3 beacon leads to a time set on the device, after which the SDK scans again.
        awaitMain { device.timeSets.isNotEmpty() }
        awaitMain(::scanning)
        // A version 2 advert lets the reconnect finish.
        device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 0, version = 2))
        awaitMain(20_000) { result.isCompleted }
        assertTrue((result.getCompleted() as SidewalkResult.Success).value.isAvailable())
        val delta = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE).getLong("delta", Long.MIN_VALUE)
        assertTrue("delta=$delta", delta in -2L..2L)
        // There is one time request to the cloud and two BLE connections, one before and one after
        // the time sync.
        assertEquals(listOf(1, 2), listOf(cloud.connect.timeRequests.size, device.connections))
    }

    @Test fun writeSendsTheEncryptedMessageAndRefusesAnEmptyOne() {
        val connection = connected()
        val message = SidewalkMessage(byteArrayOf(1, 2, 3, 4), MessageDescriptor(MessageType.Set, 0x0B02))
        assertTrue(call { connection.write(message) } is SidewalkResult.Success)
        awaitMain { device.received.isNotEmpty() }
        val got = device.received.single().message
        // The device decrypted the same bytes and descriptor that were written.
        assertArrayEquals(message.message, got.message)
        assertEquals(message.descriptor, got.descriptor)
        assertTrue(call { connection.write(SidewalkMessage(byteArrayOf(), message.descriptor)) } is SidewalkResult.Failure)
        // a write cancelled while it waits for the link is cancelled, not reported as failed
        val lines = CopyOnWriteArrayList<String>()
        Sidewalk.logger = SidewalkLogging { _, line -> lines += line }
        val sending = CoroutineScope(Dispatchers.IO).launch { connection.write(message) }
        val end = System.currentTimeMillis() + 5_000
        // Polls the device on this thread for up to 5 s for the second message, and only then
        // cancels.
        while (device.received.size < 2 && System.currentTimeMillis() < end) Thread.sleep(5)
        sending.cancel()
        awaitMain { sending.isCompleted }
        // The message was delivered before the cancel, and no write() failed line may appear in
        // the log.
        assertEquals(2, device.received.size)
        assertFalse(lines.toString(), lines.any { "write() failed" in it })
    }

    @Test fun subscribeEmitsDeviceMessagesAndRelaysCloudUplinks() {
        val connection = connected()
        val (results, cancel) = collectAll(connection.subscribe())
        device.sendMessage(AslMessageKind.NotifyKind, 0x0B05, byteArrayOf(9, 8, 7))
        awaitMain { results.isNotEmpty() }
        // On the double-quote route the message goes to the cloud as an uplink, and results.single
        // below shows the subscriber got nothing more.
        val uplink = device.sendMessage(AslMessageKind.NotifyKind, 0x0101, byteArrayOf(5), route = QuoteChars.DOUBLE_QUOTE)
        awaitMain { cloud.connect.uplinks.isNotEmpty() }
        cancel()
        val got = (results.single() as SidewalkResult.Success).value
        assertArrayEquals(byteArrayOf(9, 8, 7), got.message)
        assertEquals(MessageDescriptor(MessageType.Notify, 0x0B05), got.descriptor)
        val data = cloud.connect.uplinks.single().getAsJsonArray("body")[0].asJsonObject.getAsJsonObject("data")
            .getAsJsonArray("deviceInfo")[0].asJsonObject.getAsJsonObject("data")
        // The uplink JSON carries the bytes that sendMessage returned as uppercase hex, at
        // body[0].data.deviceInfo[0].data.payload.
        assertEquals(uplink.joinToString("") { "%02X".format(it) }, data.get("payload").asString)
    }

    @Test fun disconnectEndsTheLink() {
        val connection = connected()
        assertTrue(connection.isAvailable())
        // A snapshot of live threads, used to find the thread the first write starts.
        val before = Thread.getAllStackTraces().keys
        call { connection.write(SidewalkMessage(byteArrayOf(1), MessageDescriptor(MessageType.Notify, 0x0B02))) }
        // Executors name their default threads pool-N-thread-M, so the single new thread with that
        // prefix is the sender.
        val sender = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("pool-") }
        assertEquals(1, sender.size)
        assertEquals(Unit, (call { connection.disconnect() } as SidewalkResult.Success).value)
        assertFalse(connection.isAvailable())
        assertFalse(device.isConnected)
        // The sender thread ends once the connection is closed.
        awaitMain { !sender.single().isAlive }
    }
}
