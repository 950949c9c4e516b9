/*
 * Builds the headers and JSON body of an auth-materials request from a token and a device
 * identity. Destructuring gives the headers and then the body, and both are rebuilt on every
 * access. When auth materials are listed, the body sets requestedDevOnly and serializes them with
 * one shared Gson. Optional fields are added only when they are non-null.
 */
package com.amazon.sidewalk.authmaterials

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject
import app.device.unmodifiableCopy

@Keep
class AuthMaterialsRequest(
    val token: String,
    val deviceType: String = "halo_gateway_app",
    val deviceId: String,
    val authMaterial: List<AuthMaterialRequest> = emptyList(),
    val maxServicedDev: Int? = null,
    val paginatedKey: String? = null
) {
    /**
     * Computed once at construction; it is true exactly when authMaterial has entries, and that
     * chooses the body branch below.
     */
    val requestedDevOnly = authMaterial.isNotEmpty()

    private fun headers(): Map<String, String> {
        // The token goes only in a header and is never written to the body.
        return mutableMapOf(
            "Content-Type" to "application/json",
            "X-Amz-Access-Token" to token
        ).unmodifiableCopy()
    }

    private fun body(): JsonObject {
        return JsonObject().apply {
            addProperty("deviceType", deviceType)
            addProperty("deviceId", deviceId)
            if (requestedDevOnly) {
                addProperty("requestedDevOnly", true)
                add("authMaterial", gson.toJsonTree(authMaterial))
            } else {
                addProperty("requestedDevOnly", false)
            }
            // An absent value is left out of the JSON rather than written as null.
            maxServicedDev?.let { addProperty("maxServicedDev", it) }
            paginatedKey?.let { addProperty("paginatedKey", it) }
        }
    }

    // Destructures into the request headers and the JSON body
    operator fun component1(): Map<String, String> = headers()

    operator fun component2(): JsonObject = body()

    @Keep
    class AuthMaterialRequest(
        val id: String,
        val deviceRef: String,
        val category: String
    )

    companion object {
        private val gson = Gson()
    }
}
