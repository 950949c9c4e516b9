/*
 * Carries the cloud's time sync reply: a ringnet command and, optionally, a device ID.
 */
package com.amazon.sidewalk.timesync

import androidx.annotation.Keep

@Keep
class CloudTimeSyncResponse(
    val ringnetCommand: String,
    val deviceId: String? = null  // May not always be present
)
