/*
 * Builds a gateway time sync request whose headers carry the access token and whose body is a JSON
 * object with gatewayId and ringnetCommand. Destructuring returns the headers, then the body, and
 * both are freshly built on each call.
 */
package com.amazon.sidewalk.timesync

import androidx.annotation.Keep
import app.device.unmodifiableCopy
import com.google.gson.JsonObject

/**
 * Time sync request carrying a gateway ID and a ringnet command
 */
@Keep
class GatewayTimeSyncRequest(
    val token: String,
    val gatewayId: String,
    val ringnetCommand: String
) {
    private fun headers(): Map<String, String> = mutableMapOf(
        "Content-Type" to "application/json",
        "X-Amz-Access-Token" to token
    ).unmodifiableCopy()

    private fun body(): JsonObject = JsonObject().apply {
        addProperty("gatewayId", gatewayId)
        addProperty("ringnetCommand", ringnetCommand)
    }

    operator fun component1(): Map<String, String> = headers()
    operator fun component2(): JsonObject = body()
}
