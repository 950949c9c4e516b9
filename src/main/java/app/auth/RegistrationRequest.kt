/*
 * The steps of one registration, alternating between the cloud proxy and the device. Cloud steps
 * post a RegisterRequest for the endpoint id (the body's action names the step) and parse the
 * RegisterResponse. Device steps write each halo command to the device and read its reply with
 * requestLambda, collecting a map of command to reply hex. The provisioning session id comes from
 * the first reply's header; the reply of sendRegistration is kept per session until
 * fetchSessionMap reads it back. A Boolean allowEmpty = false makes a reply without halo commands
 * an EmptyBodyException.
 */
package app.auth

import app.ama.AmaCodec
import app.device.HexFormatter
import app.device.fetchBearerToken
import app.error.ApiException
import app.sidewalk.ble.SidewalkDeviceConnector
import cloudapi.SidewalkProxyService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.register.DataFormat
import com.amazon.sidewalk.register.MobileData
import com.amazon.sidewalk.register.RegisterRequest
import com.amazon.sidewalk.register.RegisterResponse
import errors.BodyError

class RegistrationRequest(
    private val transport: SidewalkDeviceConnector,
    private val codec: AmaCodec,
    private val proxy: SidewalkProxyService,
    private val authProvider: SidewalkAuthProvider,
    private val dataFormat: DataFormat,
    private val logger: SidewalkLogging,
    private val requestLambda: suspend (SidewalkDeviceConnector, AmaCodec) -> ByteArray,
) {
    private val sessions = mutableMapOf<String, RegisterResponse>()

    /** Starts the session; returns its id and the start reply. */
    suspend fun fetchEntries(endpointId: String, allowEmpty: Boolean): Pair<String, RegisterResponse> {
        val (headers, response) = post(endpointId, null, "start", null, null, dataFormat, allowEmpty)
        val sessionId = headers[SESSION_HEADER] ?: throw ApiException.EmptyBodyException { BodyError.Empty }
        return sessionId to response
    }

    /** Runs the start reply's commands on the device; third is the endpoint id the cloud assigned, else fallbackEndpointId. */
    suspend fun processEntries(
        endpointId: String,
        entries: Pair<String, RegisterResponse>,
        allowEmpty: Boolean,
        fallbackEndpointId: String?,
    ): Triple<String, Map<String, String>, String?> {
        val commands = entries.second.haloCommands.orEmpty()
        logger.log(SidewalkLogLevel.DEBUG, "Registration of $endpointId: ${commands.size} start commands")
        return Triple(entries.first, exchange(commands), entries.second.applicationDeviceId ?: fallbackEndpointId)
    }

    suspend fun sendRegistration(
        endpointId: String,
        mobileData: MobileData?,
        sessionId: String,
        replies: Map<String, String>,
        allowEmpty: Boolean,
    ): RegisterResponse = post(endpointId, sessionId, "register", replies, mobileData, null, allowEmpty).second

    fun storeSession(endpointId: String, sessionId: String, response: RegisterResponse) {
        logger.log(SidewalkLogLevel.DEBUG, "Registration of $endpointId: keep session $sessionId")
        sessions[sessionId] = response
    }

    fun fetchSessionMap(endpointId: String, sessionId: String): RegisterResponse =
        sessions[sessionId] ?: throw IllegalStateException("No stored registration session $sessionId for $endpointId")

    suspend fun validateSession(endpointId: String, sessionId: String, session: RegisterResponse): Map<String, String> =
        exchange(session.haloCommands.orEmpty())

    suspend fun checkSession(endpointId: String, sessionId: String, replies: Map<String, String>): RegisterResponse =
        post(endpointId, sessionId, "check", replies, null, null, true).second

    suspend fun verifySession(endpointId: String, sessionId: String, checked: RegisterResponse): Map<String, String> =
        exchange(checked.haloCommands.orEmpty())

    /** Returns the sidewalkId the cloud assigns. */
    suspend fun finishRegistration(endpointId: String, sessionId: String, replies: Map<String, String>): String {
        sessions.remove(sessionId)
        return post(endpointId, sessionId, "finish", replies, null, null, true).second.sidewalkId
            ?: throw ApiException.EmptyBodyException { BodyError.Empty }
    }

    private suspend fun exchange(commands: List<String>): Map<String, String> = commands.associateWith { command ->
        transport.sendCommand(codec, command)
        requestLambda(transport, codec).joinToString("", transform = HexFormatter)
    }

    private suspend fun post(
        endpointId: String,
        sessionId: String?,
        action: String,
        replies: Map<String, String>?,
        mobileData: MobileData?,
        format: DataFormat?,
        allowEmpty: Boolean,
    ): Pair<okhttp3.Headers, RegisterResponse> {
        logger.log(SidewalkLogLevel.DEBUG, "Registration of $endpointId: $action")
        val (headers, body) = RegisterRequest(
            authProvider.fetchBearerToken(),
            endpointId = endpointId,
            sessionId = sessionId,
            haloCommandMap = replies,
            dataFormat = format,
            mobileData = mobileData,
            action = action,
        )
        val parsed = SidewalkProxyService.parseResponse(proxy.registerEdgeDevice(headers, body))
        if (!allowEmpty && parsed.second.haloCommands.isNullOrEmpty()) throw ApiException.EmptyBodyException { BodyError.Empty }
        return parsed
    }

    companion object {
        const val SESSION_HEADER = "X-Amz-Halo-Provisioning-Session-Id"
    }
}
