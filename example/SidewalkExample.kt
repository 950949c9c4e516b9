/*
 * The example: what an app does with the SDK, run under Robolectric on the stand-ins in stubs/standins
 * (`mvn -B test -Pexample`). It sets up the stand-ins (device advertising, cloud on localhost with
 * sidewalk.cloud.url pointing at it, a sign-in token), then calls the jobs in the order an app would and
 * prints what each returns.
 */
import com.amazon.sidewalk.Sidewalk
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.awaitMain
import com.amazon.sidewalk.call
import com.amazon.sidewalk.collectAll
import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.result.RegisterResult
import app.device.hexToSmsn
import kotlinx.coroutines.flow.toList
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.CoverageDevice
import standin.RegisterDevice
import standin.DeviceStandIn
import standin.SignInStandIn

/** How the app prints a result. */
fun show(result: SidewalkResult<*>): String = when (result) {
    is SidewalkResult.Success -> "Success(${result.value})"
    is SidewalkResult.Failure -> "Failure(${result.exception?.message})"
}

@RunWith(RobolectricTestRunner::class)
class SidewalkExample {
    @Test fun run() {
        // The stand-ins: the cloud on localhost, one device the account knows, advertising; sign-in.
        val context = RuntimeEnvironment.getApplication()
        val cloud = CloudStandIn.start()
        val known = cloud.addDevice()
        val device = DeviceStandIn(context).apply { powerOn(); txId = known.currentTxId() }
        CoverageDevice(device)
        val scanning = { shadowOf(device.adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }

        // The app's part.
        Sidewalk.logger = SidewalkLogging { level, message -> println("  [log $level] $message") }
        val sidewalk = Sidewalk(context, SignInStandIn())

        val (scanned, stopScan) = collectAll(sidewalk.scan())
        awaitMain(scanning)
        device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 0))
        awaitMain { scanned.isNotEmpty() }
        stopScan()
        println("scan: ${show(scanned.first())}")
        val found = (scanned.first() as SidewalkResult.Success).value

        val connected = call { sidewalk.secureConnect(found) }
        println("secureConnect: ${show(connected)}")
        val connection = (connected as SidewalkResult.Success).value
        val (incoming, stopSubscribe) = collectAll(connection.subscribe())
        val message = SidewalkMessage(byteArrayOf(1, 2, 3), MessageDescriptor(MessageType.Set, 0x0B01))
        println("write: ${show(call { connection.write(message) })}")
        awaitMain { device.received.isNotEmpty() }
        device.sendMessage(app.triple.AslMessageKind.NotifyKind, 0x0B02, byteArrayOf(4, 5, 6))
        awaitMain { incoming.isNotEmpty() }
        stopSubscribe()
        println("subscribe: ${(incoming.first() as SidewalkResult.Success).value.message.toList()}")
        println("isAvailable: ${connection.isAvailable()}")
        val events = call { connection.startCoverageTest(SidewalkCoverageTestConfig(5, 5, true)).toList() }
        events.forEach { println("coverage: ${show(it)}") }
        println("disconnect: ${show(call { connection.disconnect() })}, isAvailable: ${connection.isAvailable()}")

        // The device is reset to out-of-box mode and advertises so; the app registers it, then deregisters it.
        RegisterDevice(device, known.smsn).apply { advertising = resetAdvert }
        val registered = call { sidewalk.register(SidewalkDeviceDescriptor.create(endpointIdFilter = hexToSmsn(known.smsn))).toList() }
        println("register: ${registered.map { if (it is RegisterResult.Success) "Success(deviceId=${it.deviceId}, account=${it.account})" else it.toString() }}")
        val deviceId = (registered.single() as RegisterResult.Success).deviceId
        println("deregister($deviceId, factoryReset = false): ${show(call { sidewalk.deregister(deviceId, false) })}")
        println("clearAccountCache: ${show(call { sidewalk.clearAccountCache() })}")
        cloud.stop()
    }
}
