/*
 * Stores the offset, in seconds, between the cloud clock and the phone clock. Coverage records
 * and auth requests add it to the local time.
 */
package app.time

import android.content.Context

object TimeTracker {
    fun save(context: Context, delta: Long) {
        context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
            .edit()
            .putLong("delta", delta)
            .apply()
    }
}
