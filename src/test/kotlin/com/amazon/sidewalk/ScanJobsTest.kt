/*
 * Provides awaitMain and collectAll, which the other test classes in this package share. It also
 * checks Sidewalk.scan and both forms of ForeignScannerImpl.scan against a powered device that
 * advertises frames. Each test waits for a scan callback to be registered before advertising,
 * collects results on an IO coroutine, and cancels before asserting. Tx ids come from devices
 * added to CloudStandIn; a device's current tx id depends on its seed type, time-based or counter.
 */
package com.amazon.sidewalk

import android.os.Looper
import com.amazon.sidewalk.device.BeaconInfo
import com.amazon.sidewalk.device.ForeignSidewalkDevice
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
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
import standin.DeviceStandIn
import standin.SignInStandIn

/** Waits, running the main looper (its clock kept in step with real time), until [done] holds (at most [timeoutMs]). */
fun awaitMain(timeoutMs: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        // idleFor moves the main looper's clock 20 ms ahead and runs tasks that fall due. The
        // sleep lets background threads make progress in real time, keeping both clocks in step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    // done is checked once more after the loop, so a condition met right at the deadline still
    // passes.
    assertTrue("timed out", done())
}

/**
 * The timeout defaults to 10 seconds.
 */
fun awaitMain(done: () -> Boolean) = awaitMain(10_000, done)

/** Collects [flow] in the background into a list, returning it and the cancel action. */
fun <T> collectAll(flow: Flow<T>): Pair<MutableList<T>, () -> Unit> {
    val results = CopyOnWriteArrayList<T>()
    // The scope is not bound to the test, so the returned lambda is the only way to stop this
    // collector. The copy-on-write list is filled on an IO thread and read on the test thread.
    val job = CoroutineScope(Dispatchers.IO).launch { flow.collect { results += it } }
    return results to { job.cancel() }
}

@RunWith(RobolectricTestRunner::class)
class ScanJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    private lateinit var device: DeviceStandIn

    @Before fun setUp() {
        cloud = CloudStandIn.start()
        device = DeviceStandIn(context).apply { powerOn() }
    }

    @After fun tearDown() = cloud.stop()

    /**
     * True while the shadow scanner has at least one ScanCallback registered.
     */
    private fun scanning() = shadowOf(device.adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()

    @Test fun scanEmitsEachKnownDeviceOnceWithBeaconDetails() {
        val known = cloud.addDevice()
        val (results, cancel) = collectAll(Sidewalk(context, SignInStandIn()).scan())
        awaitMain(::scanning)
        val advert = device.advertisement(known.currentTxId(), frameIndicator = 0, mode = 0, battery = 1)
        device.advertise(advert, rssi = -61)
        // The same advertisement sent twice must still produce one result.
        device.advertise(advert, rssi = -61)
        awaitMain { results.isNotEmpty() }
        // The pause leaves time for a duplicate to arrive before cancelling, so that single()
        // would catch it.
        Thread.sleep(200)
        cancel()
        val found = (results.single() as SidewalkResult.Success<SidewalkDevice>).value
        assertEquals(listOf("Dev01", device.address, known.endpointId, -61), listOf(found.name, found.address, found.endpointId, found.rssi))
        assertEquals(BeaconInfo.DeviceMode.Normal, found.beaconInfo.deviceMode)
        assertEquals(BeaconInfo.BatteryLevel.Low, found.beaconInfo.batteryLevel)
        // Shows the scan asked the cloud's sync endpoint for auth materials.
        assertTrue(cloud.syncRequests.isNotEmpty())
    }

    @Test fun aLaterScanKeepsRunningWhenAnEarlierCollectorCancels() {
        val known = cloud.addDevice()
        val sidewalk = Sidewalk(context, SignInStandIn())
        val scanner = shadowOf(device.adapter.bluetoothLeScanner)
        val first = CoroutineScope(Dispatchers.IO).launch { sidewalk.scan().collect {} }
        awaitMain(::scanning)
        val firstCallback = scanner.scanCallbacks.single()
        val (results, cancel) = collectAll(sidewalk.scan())
        // The second scan replaces the first one's callback. Wait until exactly one callback is
        // registered and it differs from the first.
        awaitMain { scanner.scanCallbacks.singleOrNull().let { it != null && it !== firstCallback } }
        // Cancelling the earlier collector must not stop the scan the later one relies on.
        first.cancel()
        awaitMain { first.isCompleted }
        device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 0))
        awaitMain { results.isNotEmpty() }
        cancel()
        assertEquals(known.endpointId, (results.single() as SidewalkResult.Success).value.endpointId)
    }

    @Test fun scanWithBluetoothOffFailsWithPoweredOff() {
        // With Bluetooth off, the flow emits a single failure and does not scan.
        device.powerOff()
        val (results, cancel) = collectAll(Sidewalk(context, SignInStandIn()).scan())
        awaitMain { results.isNotEmpty() }
        cancel()
        assertEquals(SidewalkError.BluetoothPoweredOff, (results.single() as SidewalkResult.Failure).exception)
    }

    @Test fun foreignScanWithAuthProviderSyncsAndEmitsTheDevice() {
        // With counter seeds, currentTxId uses time 0, so the device advertises the tx id for seed
        // 0.
        val known = cloud.addDevice(timeBased = false)
        val (results, cancel) = collectAll(ForeignScannerImpl(context, NetworkEnvironment.Prod).scan(SignInStandIn()))
        awaitMain(::scanning)
        device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 1))
        // Also waits for the sync request to reach the cloud before cancelling.
        awaitMain { results.isNotEmpty() && cloud.syncRequests.isNotEmpty() }
        cancel()
        // Uses first() rather than single(), so only the first result is checked.
        val found = (results.first() as SidewalkResult.Success<ForeignSidewalkDevice>).value
        assertEquals(listOf("Dev01", known.currentTxId(), -60), listOf(found.name, found.transmissionId, found.rssi))
    }

    @Test fun foreignScanCallbackDeliversUntilCancelled() {
        val results = CopyOnWriteArrayList<SidewalkResult<ForeignSidewalkDevice>>()
        // The callback form returns a handle to cancel rather than a flow.
        val cancellable = ForeignScannerImpl(context, NetworkEnvironment.Prod).scan(callback = { results += it })
        awaitMain(::scanning)
        // A device still registering (out-of-box mode with a cloud tx id) is dropped.
        DeviceStandIn(context, "AA:BB:CC:DD:EE:02").advertise(device.advertisement("B1B2C3D4E5", frameIndicator = 0, mode = 1))
        // The cloud has no devices here, yet this frame (indicator 2, mode 1) is still delivered.
        device.advertise(device.advertisement("A1B2C3D4E5", frameIndicator = 2, mode = 1))
        awaitMain { results.isNotEmpty() }
        cancellable.cancel()
        // Cancelling unregisters the scan callback, which this wait confirms.
        awaitMain { !scanning() }
        assertEquals("A1B2C3D4E5", (results.single() as SidewalkResult.Success).value.transmissionId)
    }
}
