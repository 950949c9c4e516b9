/*
 * Builds an uplink request with the access token in the headers. For the body, the Diplomat is
 * serialized to JSON text, encoded as UTF-8, base64-encoded and placed under "message".
 * Destructuring yields the headers, then the body, and both are rebuilt on each call.
 */
package com.amazon.sidewalk.uplink

import android.util.Base64
import androidx.annotation.Keep
import com.amazon.sidewalk.halo.Diplomat
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Uplink request
 *
 * Uses X-Amz-Access-Token header (not Authorization)
 */
@Keep
internal class UplinkRequest(
    private val token: String,
    private val diplomat: Diplomat
) {
    /**
     * Headers for X-Amz-Access-Token authentication
     */
    private fun headers(): Map<String, String> = mapOf(
        "Content-Type" to "application/json",
        "X-Amz-Access-Token" to token
    )

    /**
     * Body with base64-encoded diplomat message
     *
     * Pattern: [Diplomat JSON] -> base64 encode (NO_WRAP)
     */
    private fun body(): JsonObject {
        // Serialize diplomat to JSON using Gson
        val diplomatJson = gson.toJson(diplomat)

        // Base64 encode
        val jsonBytes = diplomatJson.toByteArray(Charsets.UTF_8)
        // NO_WRAP leaves out line breaks, so the base64 text stays one unbroken JSON string value.
        val base64 = Base64.encodeToString(jsonBytes, Base64.NO_WRAP)

        return JsonObject().apply {
            addProperty("message", base64)
        }
    }

    companion object {
        private val gson = Gson()
    }

    operator fun component1() = headers()
    operator fun component2() = body()
}
