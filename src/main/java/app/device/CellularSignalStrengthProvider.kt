/*
 * Reads the current cellular signal strength in dBm, or CellInfo.UNAVAILABLE when the phone
 * reports none or refuses the read.
 */
package app.device

import android.content.Context
import android.telephony.CellInfo
import android.telephony.TelephonyManager

class CellularSignalStrengthProvider(
    private val context: Context,
    private val telephonyManager: TelephonyManager,
) {
    fun currentStrength(): Int = runCatching {
        telephonyManager.signalStrength?.cellSignalStrengths?.firstOrNull()?.dbm
    }.getOrNull() ?: CellInfo.UNAVAILABLE
}
