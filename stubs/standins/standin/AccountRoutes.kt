/*
 * Stand-in for the account endpoints of the cloud: the provisioning proxy's edge-device unregistration and
 * remote-device authentication, and the token service (token info, user profile). In-memory state: the
 * account's registrations (endpoint id -> user id), revoked tokens, and the authentications it signed.
 * Served by CloudStandIn (`cloud.serveAccount()`); the state is reached as `cloud.account`.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import okhttp3.tls.HeldCertificate

class AccountCloud {
    /** Registered devices: endpoint id -> id of the user who owns them. */
    val registrations = ConcurrentHashMap<String, String>()
    /** Devices told to reset (commands handed out), not yet unregistered. */
    val resetsPending = ConcurrentHashMap.newKeySet<String>()
    val revokedTokens = ConcurrentHashMap.newKeySet<String>()
    /** Transaction id -> SHA-256 (hex) of the request it signed. */
    val authentications = ConcurrentHashMap<String, String>()

    /** The cloud's signing identity: an Ed25519 key and a P-256 certificate. */
    val ed25519 = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val p256 = HeldCertificate.Builder().ecdsa256().commonName("cloud-standin").build()

    /** The user a bearer token (with or without "Bearer ") signs in as. */
    fun userOf(token: String) = "amzn1.account." + sha256(token.removePrefix("Bearer ").toByteArray()).take(20)

    /** Seeds a registration of [endpointId] to the user of [token]. */
    fun register(endpointId: String, token: String = "account-token") { registrations[endpointId] = userOf(token) }
}

private val accounts = Collections.synchronizedMap(WeakHashMap<CloudStandIn, AccountCloud>())
val CloudStandIn.account: AccountCloud get() = accounts.getOrPut(this) { AccountCloud() }

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun errorBody(code: String, message: String) = mapOf("error" to mapOf("code" to code, "message" to message))

fun CloudStandIn.serveAccount() {
    val state = account
    fun tokenOf(ex: HttpExchange, header: String) = ex.requestHeaders.getFirst(header).orEmpty()

    // Unregisters the body's endpoint for the caller's user; a reset with commands hands out the RESET
    // halo command (0x12 | endpoint id in ASCII, hex) and keeps the registration until the reset is confirmed.
    route("/api/v1/provisioning/unregister") { ex, body ->
        val token = tokenOf(ex, "X-Amz-Access-Token")
        val endpointId = body.get("endpointId")?.asString ?: return@route 400 to errorBody("BadRequest", "endpointId missing")
        val owner = state.registrations[endpointId]
        when {
            token.removePrefix("Bearer ") in state.revokedTokens -> 401 to null
            owner == null -> 404 to errorBody("NotFound", "no device $endpointId")
            owner != state.userOf(token) -> 200 to errorBody("RegisteredToOther", "device $endpointId belongs to another user")
            body.get("deviceResetRequired").asBoolean && body.get("isCommandRequired").asBoolean -> {
                state.resetsPending += endpointId
                200 to mapOf("haloCommands" to listOf("12" + endpointId.toByteArray().joinToString("") { "%02X".format(it) }))
            }
            else -> {
                state.registrations.remove(endpointId)
                state.resetsPending -= endpointId
                200 to mapOf<String, Any>()
            }
        }
    }

    // Signs the certificate signing request it received with its Ed25519 key.
    route("/api/v1/provisioning/remote-device/authenticate") { ex, body ->
        val token = tokenOf(ex, "X-Amz-Access-Token")
        val endpointId = body.get("endpointId")?.asString
        when {
            token.removePrefix("Bearer ") in state.revokedTokens -> 401 to null
            endpointId == null || !body.has("csr") -> 400 to errorBody("BadRequest", "endpointId and csr are required")
            state.registrations[endpointId] != state.userOf(token) -> 403 to errorBody("Forbidden", "device $endpointId is not registered to the caller")
            else -> {
                val received = gson.toJson(body).toByteArray()
                val signature = Signature.getInstance("Ed25519").run {
                    initSign(state.ed25519.private); update(received); sign()
                }
                val transactionId = UUID.randomUUID().toString()
                val hash = sha256(received)
                state.authentications[transactionId] = hash
                val b64 = Base64.getEncoder()
                200 to mapOf(
                    "ed25519Cert" to b64.encodeToString(state.ed25519.public.encoded),
                    "p256r1Cert" to state.p256.certificatePem(),
                    "signature" to b64.encodeToString(signature),
                    "transactionID" to transactionId,
                    "requestHash" to hash,
                )
            }
        }
    }

    // Token service: who the bearer token in the Authorization header belongs to.
    route("/auth/o2/tokeninfo", tokenHeader = "Authorization") { ex, _ ->
        val token = tokenOf(ex, "Authorization")
        if (token.removePrefix("Bearer ") in state.revokedTokens) return@route 401 to null
        val now = System.currentTimeMillis() / 1000
        200 to mapOf("iss" to url, "user_id" to state.userOf(token), "app_id" to "standin-app", "exp" to 3600, "iat" to now)
    }
    route("/user/profile", tokenHeader = "Authorization") { ex, _ ->
        val token = tokenOf(ex, "Authorization")
        if (token.removePrefix("Bearer ") in state.revokedTokens) return@route 401 to null
        val user = state.userOf(token)
        200 to mapOf("user_id" to user, "name" to "User ${user.takeLast(4)}", "email" to "${user.takeLast(8)}@example.com", "postal_code" to "00000")
    }
}
