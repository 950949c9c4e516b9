/*
 * Stand-in for the provisioning proxy's registration endpoint (`api/v1/provisioning/register`): one path
 * for the four cloud steps of a registration, named by the body's `action`. In-memory state: the open
 * sessions (reached as `cloud.registration`); a finished registration goes to `cloud.account.registrations`
 * (sidewalk id -> user), where the unregister route finds it.
 *
 * - start: opens a session for the body's endpoint id (id in the X-Amz-Halo-Provisioning-Session-Id header)
 *   and hands out HELLO = 0x20 | cloud nonce (16).
 * - register: takes the device's answer to HELLO (its nonce, 16), keeps the session key
 *   SHA-256(cloud nonce | device nonce)[0..16], issues the sidewalk id (a device the cloud knows keeps its
 *   endpoint id) and hands out SET_ID = 0x21 | sidewalk id (ASCII).
 * - check: the answer to SET_ID must be HMAC-SHA256(session key, SET_ID); hands out COMMIT = 0x22 | cloud nonce.
 * - finish: the answer to COMMIT must be HMAC-SHA256(session key, COMMIT); records the registration and
 *   returns the sidewalk id.
 * Device answers arrive as the hex of what the device sent: a frame on the default route (varint header
 * length, TLV header, plain payload), read here with the project's own reader.
 */
package standin

import app.stream.ByteBuffer
import app.stream.PacketReader
import bytes.readSequence
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

class RegisterCloud {
    class Session(val endpointId: String, val nonce: ByteArray, val dataFormat: JsonObject?) {
        var step = "start"
        var key: ByteArray? = null
        var sidewalkId: String? = null
        var pending = ""
    }

    /** Session id -> the registration session it names. */
    val sessions = ConcurrentHashMap<String, Session>()
}

private val registrations = Collections.synchronizedMap(WeakHashMap<CloudStandIn, RegisterCloud>())
val CloudStandIn.registration: RegisterCloud get() = registrations.getOrPut(this) { RegisterCloud() }

/** The key both ends derive from the two nonces of HELLO. */
fun registrationKey(cloudNonce: ByteArray, deviceNonce: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(cloudNonce + deviceNonce).copyOf(16)

/** The payload of a device frame on the default route. */
fun defaultRoutePayload(frame: ByteArray): ByteArray = runBlocking {
    val bb = ByteBuffer(frame)
    val reader = PacketReader(bb)
    reader.readBytes(readSequence(reader))
    ByteArray(bb.remaining()).also { bb.read(it, 0, it.size) }
}

private fun String.unhex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
private fun ByteArray.hex() = joinToString("") { "%02X".format(it) }
private fun failure(status: Int, code: String, message: String) = status to mapOf("error" to mapOf("code" to code, "message" to message))

fun CloudStandIn.serveRegister() {
    val state = registration
    route("/api/v1/provisioning/register") { ex, body ->
        val token = ex.requestHeaders.getFirst("X-Amz-Access-Token").orEmpty()
        val endpointId = body.get("endpointId")?.asString ?: return@route failure(400, "BadRequest", "endpointId missing")
        val action = body.get("action")?.asString
        if (action == "start") {
            val sessionId = UUID.randomUUID().toString()
            val session = RegisterCloud.Session(endpointId, hex(16).unhex(), body.getAsJsonObject("dataFormat"))
            session.pending = (byteArrayOf(0x20) + session.nonce).hex()
            state.sessions[sessionId] = session
            ex.responseHeaders.add("X-Amz-Halo-Provisioning-Session-Id", sessionId)
            return@route 200 to mapOf("haloCommands" to listOf(session.pending))
        }
        val session = ex.requestHeaders.getFirst("X-Amz-Halo-Provisioning-Session-Id")?.let { state.sessions[it] }
            ?: return@route failure(404, "NotFound", "no such session")
        val answer = body.getAsJsonObject("haloCommandMap")?.get(session.pending)?.asString?.unhex()?.let(::defaultRoutePayload)
        val expected = session.key?.let { DeviceStandIn.proof(it, session.pending.unhex()) }
        when {
            session.endpointId != endpointId || action != mapOf("start" to "register", "register" to "check", "check" to "finish")[session.step] ->
                failure(400, "BadRequest", "$action out of order for $endpointId")
            answer == null -> failure(400, "BadRequest", "no answer to ${session.pending}")
            action == "register" -> {
                if (answer.size != 16) return@route failure(400, "BadRequest", "HELLO answer must be a 16-byte nonce")
                session.key = registrationKey(session.nonce, answer)
                session.sidewalkId = devices.firstOrNull { it.endpointId == endpointId }?.endpointId ?: ("EP-" + hex(4))
                session.step = action
                session.pending = (byteArrayOf(0x21) + session.sidewalkId!!.toByteArray()).hex()
                200 to mapOf("haloCommands" to listOf(session.pending))
            }
            !answer.contentEquals(expected) -> failure(403, "Forbidden", "answer to ${session.pending} does not match")
            action == "check" -> {
                session.step = action
                session.pending = (byteArrayOf(0x22) + session.nonce).hex()
                200 to mapOf("haloCommands" to listOf(session.pending))
            }
            else -> {
                state.sessions.values.remove(session)
                account.registrations[session.sidewalkId!!] = account.userOf(token)
                200 to mapOf("sidewalkId" to session.sidewalkId)
            }
        }
    }
}
