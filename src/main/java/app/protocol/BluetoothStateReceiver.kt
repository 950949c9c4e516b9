/*
 * Turns system broadcasts into scan error reasons. A Bluetooth adapter that is off or turning off
 * yields PowerOff. Below API 31, a location mode change yields GpsDisabled or NetworkDisabled when
 * that provider exists but is disabled. Each reason is logged at ERROR and passed to onError. The
 * receiver keeps no state, so the same reason can be reported on several broadcasts.
 */
package app.protocol

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import app.device.DeviceSdk
import app.error.ScanErrorReason
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

/**
 * Reports Bluetooth power-off and, below API 31, disabled location providers while a scan runs.
 * It only reports; stopping the scan is up to the collector.
 */
class BluetoothStateReceiver(
    private val logger: SidewalkLogging,
    private val onError: (ScanErrorReason) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra defaults to BluetoothAdapter.ERROR, which matches neither off
                // state, so the broadcast is ignored.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    logger.log(SidewalkLogLevel.ERROR, "Bluetooth turned off during scan.")
                    onError(ScanErrorReason.PowerOff)
                }
            }
            LocationManager.MODE_CHANGED_ACTION -> if (DeviceSdk.sdkInt < Build.VERSION_CODES.S) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val providers = locationManager.allProviders.toSet()
                // GPS is checked first, so when both providers are off this broadcast reports only
                // GpsDisabled.
                if (providers.contains("gps") && !locationManager.isProviderEnabled("gps")) {
                    logger.log(SidewalkLogLevel.ERROR, "GPS disabled during scan.")
                    onError(ScanErrorReason.GpsDisabled)
                } else if (providers.contains("network") && !locationManager.isProviderEnabled("network")) {
                    logger.log(SidewalkLogLevel.ERROR, "Network provider disabled during scan.")
                    onError(ScanErrorReason.NetworkDisabled)
                }
            }
        }
    }
}
