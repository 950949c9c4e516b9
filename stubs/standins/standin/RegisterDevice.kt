/*
 * Stand-in for the accessory's registration and factory-reset behaviour (a device, not rebuilt), on top of
 * DeviceStandIn: it chains the device's raw-command handler and answers the cloud's registration commands
 * (HELLO 0x20, SET_ID 0x21, COMMIT 0x22; see RegisterRoutes.kt) and RESET (0x12 | endpoint id), passing any
 * other command on to the handler it replaced. Answers go out as frames on the default route (route byte 0,
 * made with the project's Frame/FieldTable/Tlv): the SDK's dispatcher hands such frames on undecrypted, and
 * the cloud reads their plain payload.
 * It advertises continuously: [advertising] goes once to each scan that starts (to the running scan
 * callbacks, as the LE scanner shadow replays to a new scan only results added before it). After RESET it
 * advertises in reset mode: out-of-box mode, frame indicator 2, tx id = the
 * truncated smsn (the project's hexToSmsn); after COMMIT it leaves out-of-box mode and stops advertising.
 */
package standin

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.device.hexToSmsn
import app.sort.FieldTable
import app.sort.Frame
import app.sort.Tlv
import app.triple.AslCodec
import java.security.SecureRandom
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Shadows.shadowOf

class RegisterDevice(val device: DeviceStandIn, val smsn: String) {
    /** What the device advertises now (null: nothing). */
    var advertising: ByteArray? = null
        set(value) { field = value; served.clear() }
    /** The reset-mode (out-of-box) advertisement. */
    val resetAdvert get() = device.advertisement(hexToSmsn(smsn), frameIndicator = 2, mode = 1)
    /** The id the cloud gave the device (SET_ID). */
    var sidewalkId: String? = null
        private set
    var resets = 0
        private set

    private val previous = device.commandHandler
    private val served = Collections.newSetFromMap(IdentityHashMap<ScanCallback, Boolean>())
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    private var key = ByteArray(0)

    private val tick = object : Runnable {
        override fun run() {
            advertising?.let { bytes ->
                val result = ScanResult(device.bluetoothDevice, ScanRecord.parseFromBytes(bytes), -60, SystemClock.elapsedRealtimeNanos())
                // the SDK starts scans off the main thread: a list read during a change is retried next tick
                runCatching { shadowOf(device.adapter.bluetoothLeScanner).scanCallbacks }.getOrDefault(emptySet())
                    .filter(served::add).forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
            main.postDelayed(this, 50)
        }
    }

    init {
        device.commandHandler = ::answer
        main.post(tick)
    }

    private fun answer(command: ByteArray) {
        when (command[0].toInt()) {
            0x20 -> {
                val nonce = ByteArray(16).also(random::nextBytes)
                key = registrationKey(command.copyOfRange(1, 17), nonce)
                reply(nonce)
            }
            0x21 -> {
                sidewalkId = String(command, 1, command.size - 1)
                reply(DeviceStandIn.proof(key, command))
            }
            0x22 -> {
                reply(DeviceStandIn.proof(key, command))
                advertising = null
            }
            0x12 -> {
                resets++
                reply(byteArrayOf(0x12, 0))
                advertising = resetAdvert
            }
            else -> previous(command)
        }
    }

    private fun reply(payload: ByteArray) =
        device.notify(Frame(FieldTable(listOf(Tlv(1, byteArrayOf(0)), Tlv(16, AslCodec.crc32(payload)))), payload).encoded.value)
}
