/*
 * Holds an access token, a device endpoint identifier and two flags, and turns them into the two
 * parts of an authentication call: a header map and a Gson JSON body. Both methods read only the
 * constructor values and change nothing, so they can be called in any order and any number of
 * times.
 */
package app.auth

import com.google.gson.JsonObject
import app.device.SidewalkAuth

/**
 * Authentication request made of an access token, the endpoint identifier
 * of a device and two request flags.
 *
 * This object only holds the request data. It does not perform any
 * networking or execution logic.
 *
 * @property token Access token sent in the request headers.
 * @property endpointId Endpoint identifier of the device.
 * @property deviceResetRequired Indicates whether the device must be reset as part of the request.
 * @property isCommandRequired Indicates whether a command is required.
 */
class AuthRequest(
    private val token: String,
    private val endpointId: String,
    private val deviceResetRequired: Boolean,
    private val isCommandRequired: Boolean
) {

    /**
     * Builds the set of HTTP headers required for the authentication call.
     *
     * The returned headers include:
     * - Content-Type configured for JSON payload
     * - X-Amz-Access-Token containing the access token
     *
     * @return Map of HTTP headers.
     */
    fun buildHeaders(): Map<String, String> {
        // The map passed to SidewalkAuth.unmodifiableCopy has exactly two entries, and the token
        // goes in as given with no check on its content.
        return SidewalkAuth.unmodifiableCopy(
            mutableMapOf(
                "Content-Type" to "application/json",
                "X-Amz-Access-Token" to token,
            ),
        )
    }

    /**
     * Converts this authentication request into its JSON representation.
     *
     * The payload includes:
     * - endpointId → device endpoint identifier
     * - deviceResetRequired → Boolean flag indicating if reset is required
     * - isCommandRequired → Boolean flag indicating if a command is required
     *
     * @return JSON object representing the authentication request body.
     */
    fun toJsonBody(): JsonObject {
        // Each key is added once, so nothing is overwritten; for example endpointId "abc" with
        // flags true and false yields
        // {"endpointId":"abc","deviceResetRequired":true,"isCommandRequired":false}.
        return JsonObject().apply {
            addProperty("endpointId", endpointId)
            addProperty("deviceResetRequired", deviceResetRequired)
            addProperty("isCommandRequired", isCommandRequired)
        }
    }
}
