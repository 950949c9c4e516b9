/*
 * Builds the HTTP headers and JSON body for a registration call from its constructor values,
 * exposed as component1 and component2 so that `val (headers, body) = request` yields both.
 * Headers always hold the JSON content type and the access token, and the body always holds
 * endpointId. Every other optional value is written only when non-null, so absent fields are left
 * out rather than sent as JSON null.
 */
package com.amazon.sidewalk.register

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject
import app.device.unmodifiableCopy

@Keep
class RegisterRequest(
    private val token: String,
    private val endpointId: String,
    private val endpointIdType: String? = null,
    private val sessionId: String? = null,
    private val haloCommands: List<String>? = null,
    private val haloCommandMap: Map<String, String>? = null,
    private val dataFormat: DataFormat? = null,
    private val mode: String? = null,
    private val mobileData: MobileData? = null,
    private val action: String? = null
) {

    companion object {
        /**
         * One shared Gson instance turns the nested list, map and object values into JSON trees
         * instead of strings.
         */
        private val gson = Gson()
    }

    operator fun component1(): Map<String, String> {
        return mutableMapOf(
            "Content-Type" to "application/json",
            "X-Amz-Access-Token" to token
        ).apply {
            sessionId?.let {
                put("X-Amz-Halo-Provisioning-Session-Id", it)
            }
        }.unmodifiableCopy()
    }

    /**
     * Each call builds a new JsonObject, so callers may change the result without affecting later
     * calls.
     */
    operator fun component2(): JsonObject {
        return JsonObject().apply {
            addProperty("endpointId", endpointId)
            endpointIdType?.let {
                addProperty("endpointIdType", it)
            }
            haloCommandMap?.let {
                // A Map<String, String> becomes a JSON object, so {"a" to "b"} is nested as
                // {"a":"b"}.
                val jsonCommandMap = gson.toJsonTree(it).asJsonObject
                add("haloCommandMap", jsonCommandMap)
            }
            haloCommands?.let {
                val jsonCommands = gson.toJsonTree(it).asJsonArray
                add("haloCommands", jsonCommands)
            }
            dataFormat?.let {
                val jsonDataFormat = gson.toJsonTree(it).asJsonObject
                add("dataFormat", jsonDataFormat)
            }
            mode?.let {
                addProperty("mode", it)
            }
            mobileData?.let {
                val jsonMobileData = gson.toJsonTree(it).asJsonObject
                add("mobileData", jsonMobileData)
            }
            action?.let {
                addProperty("action", it)
            }
        }
    }
}
