package app.device

import android.content.Context
import java.util.UUID

/**
 * A random id for this app install, created on first use and kept in shared preferences.
 */
object DeviceIdProvider {
    @Synchronized
    fun getDeviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("device_id_pref", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }
}
