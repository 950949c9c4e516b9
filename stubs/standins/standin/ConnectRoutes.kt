/*
 * Stand-in for the cloud endpoints a secure connection calls: the provisioning proxy's challenge and
 * challenge verification (secure connect), and the halo service's end-node time (time sync of a version-3
 * beacon) and uplink (device messages relayed to the cloud). In-memory state: the challenge sessions it
 * issued and the uplinks it received. Served by CloudStandIn (`cloud.serveConnect()`); the state is
 * reached as `cloud.connect`.
 *
 * Challenge command (hex, for the device): 0x10 | mobile public key (65) | mobile nonce (16) | challenge (16);
 * the device answers public key (65) | nonce (16) | HMAC-SHA256(challenge, its key | its nonce | mobile nonce).
 * Time-set command: 0x11 | cloud time in seconds (u32) | request seq (u16).
 */
package standin

import com.google.gson.JsonObject
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ConnectCloud {
    class Session(val endpointId: String, val mobileNonce: ByteArray, val challenge: ByteArray) {
        @Volatile var verified = false
    }

    /** Session id -> the challenge session it names. */
    val sessions = ConcurrentHashMap<String, Session>()
    /** Decoded Diplomat messages of the uplinks received. */
    val uplinks = CopyOnWriteArrayList<JsonObject>()
    /** Time-sync requests received (Diplomat bodies). */
    val timeRequests = CopyOnWriteArrayList<JsonObject>()
}

private val connects = Collections.synchronizedMap(WeakHashMap<CloudStandIn, ConnectCloud>())
val CloudStandIn.connect: ConnectCloud get() = connects.getOrPut(this) { ConnectCloud() }

private fun String.unhex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
private fun ByteArray.hex() = joinToString("") { "%02X".format(it) }

fun CloudStandIn.serveConnect() {
    val state = connect
    fun known(endpointId: String?) = devices.any { it.endpointId == endpointId }
    fun deviceOfTx(txId: String?) = devices.firstOrNull { d -> d.txIds.values.any { it.equals(txId, ignoreCase = true) } }
    fun deviceInfo(diplomat: JsonObject) =
        diplomat.getAsJsonArray("body")[0].asJsonObject.getAsJsonObject("data").getAsJsonArray("deviceInfo")[0].asJsonObject

    route("/api/v1/provisioning/challenge") { ex, body ->
        val endpointId = body.get("endpointId")?.asString
        val mobile = body.getAsJsonObject("mobileData")
        val publicKey = mobile?.get("mobilePublicKey")?.asString?.unhex()
        val nonce = mobile?.get("mobileNonce")?.asString?.unhex()
        when {
            body.get("action")?.asString != "challenge" || publicKey?.size != 65 || publicKey[0] != 4.toByte() || nonce?.size != 16 ->
                400 to mapOf("error" to mapOf("code" to "BadRequest", "message" to "challenge needs action and mobileData"))
            !known(endpointId) -> 404 to mapOf("error" to mapOf("code" to "NotFound", "message" to "unknown endpoint $endpointId"))
            else -> {
                val challenge = hex(16).unhex()
                val sessionId = UUID.randomUUID().toString()
                state.sessions[sessionId] = ConnectCloud.Session(endpointId!!, nonce, challenge)
                ex.responseHeaders.add("X-Amz-Halo-Provisioning-Session-Id", sessionId)
                200 to mapOf("haloCommands" to listOf((byteArrayOf(0x10) + publicKey + nonce + challenge).hex()))
            }
        }
    }

    route("/api/v1/provisioning/challenge/verify") { ex, body ->
        val session = ex.requestHeaders.getFirst("X-Amz-Halo-Provisioning-Session-Id")?.let { state.sessions[it] }
        val answer = body.getAsJsonObject("haloCommandMap")?.entrySet()?.singleOrNull()?.value?.asString?.unhex()
        when {
            session == null -> 404 to mapOf("error" to mapOf("code" to "NotFound", "message" to "no such session"))
            session.endpointId != body.get("endpointId")?.asString || answer == null || answer.size != 65 + 16 + 32 ->
                400 to mapOf("error" to mapOf("code" to "BadRequest", "message" to "answer missing or malformed"))
            !DeviceStandIn.proof(session.challenge, answer.copyOfRange(0, 81) + session.mobileNonce)
                .contentEquals(answer.copyOfRange(81, answer.size)) ->
                403 to mapOf("error" to mapOf("code" to "Forbidden", "message" to "proof does not match the challenge"))
            else -> {
                session.verified = true
                200 to emptyMap<String, Any>()
            }
        }
    }

    route("/api/v1/halo/datapublish/mobile/end-node/get-time") { _, body ->
        state.timeRequests += body
        val txId = deviceInfo(body).getAsJsonObject("general").get("deviceId").asString
        val device = deviceOfTx(txId) ?: return@route 404 to mapOf("error" to "unknown device $txId")
        val now = System.currentTimeMillis() / 1000
        val seq = body.get("seq").asInt
        val command = byteArrayOf(0x11, (now ushr 24).toByte(), (now ushr 16).toByte(), (now ushr 8).toByte(), now.toByte(),
            (seq ushr 8).toByte(), seq.toByte())
        200 to mapOf("ringnetCommand" to command.hex(), "deviceId" to device.endpointId)
    }

    route("/api/v1/halo/datapublish/mobile/end-node/uplink") { _, body ->
        val message = body.get("message")?.asString ?: return@route 400 to mapOf("error" to "no message")
        state.uplinks += gson.fromJson(String(Base64.getDecoder().decode(message)), JsonObject::class.java)
        200 to emptyMap<String, Any>()
    }
}
