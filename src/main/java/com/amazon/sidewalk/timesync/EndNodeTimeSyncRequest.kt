/*
 * Builds an end-node time sync request whose headers carry the access token and whose body is the
 * Diplomat turned into a Gson JSON tree. Destructuring, as in val (headers, body) = request,
 * yields both, and each is rebuilt on every call.
 */
package com.amazon.sidewalk.timesync

import androidx.annotation.Keep
import app.device.unmodifiableCopy
import com.amazon.sidewalk.halo.Diplomat
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Time sync request whose body is the serialized [Diplomat]
 */
@Keep
internal class EndNodeTimeSyncRequest(
    val token: String,
    val diplomat: Diplomat
) {
    private fun headers(): Map<String, String> = mutableMapOf(
        "Content-Type" to "application/json",
        "X-Amz-Access-Token" to token
    ).unmodifiableCopy()

    /**
     * The cast throws ClassCastException unless Gson produces a JSON object.
     */
    private fun body(): JsonObject {
        // Serialize diplomat to a JSON tree using Gson
        return gson.toJsonTree(diplomat) as JsonObject
    }

    companion object {
        private val gson = Gson()
    }

    operator fun component1(): Map<String, String> = headers()
    operator fun component2(): JsonObject = body()
}
