/*
 * Obtains a session key for a device that has none stored. The phone makes an ephemeral P-256 key
 * pair and a nonce and asks the cloud for a challenge, whose commands carry them to the device.
 * The device answers with its public key (65 bytes, uncompressed), its 16-byte nonce and a proof;
 * the cloud verifies that answer. The key is the first 16 bytes of
 * SHA-256(ECDH secret || mobile nonce || device nonce), so both sides derive the same key.
 */
package app.coverage

import app.ama.AmaCodec
import app.auth.RegistrationRequest
import app.device.HexFormatter
import app.device.SidewalkAuth
import app.protocol.RawBeacon
import app.random.SecureRandomHolder
import app.sidewalk.ble.SidewalkDeviceConnector
import app.sort.FlexCodec
import app.triple.AslCodec
import cloudapi.SidewalkProxyService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.register.DataFormat
import com.amazon.sidewalk.register.MobileData
import com.amazon.sidewalk.register.RegisterRequest
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import keys.KeyManager

class SidewalkChallengeClient(
    private val authProvider: SidewalkAuthProvider,
    private val proxy: SidewalkProxyService,
    private val connector: SidewalkDeviceConnector,
    private val ama: AmaCodec,
    keyManager: KeyManager,
    private val logger: SidewalkLogging,
    flexCodec: FlexCodec,
    aslCodec: AslCodec,
) {
    private var keyPair: KeyPair? = null
    private val mobileNonce = ByteArray(NONCE_SIZE).also { SecureRandomHolder.random.nextBytes(it) }
    private var dataFormat: DataFormat? = null
    private var sessionId: String? = null

    /** Returns the provisioning session id and the commands to write to the device. */
    suspend fun requestChallenge(deviceId: String): Pair<String, List<String>> {
        val pair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1"), SecureRandomHolder.random) }
            .generateKeyPair()
        keyPair = pair
        val w = (pair.public as ECPublicKey).w
        val publicKey = byteArrayOf(4) + w.affineX.toFixed() + w.affineY.toFixed()
        val mobileData = MobileData(mobileNonce.toHex(), publicKey.toHex())
        val (headers, body) = RegisterRequest(SidewalkAuth.fetchBearerToken(authProvider), deviceId, mobileData = mobileData, action = "challenge")
        val (replyHeaders, reply) = SidewalkProxyService.parseResponse(proxy.requestChallenge(headers, body))
        val sessionId = replyHeaders[RegistrationRequest.SESSION_HEADER] ?: throw IllegalStateException("Challenge reply has no session id")
        this.sessionId = sessionId
        val commands = reply.haloCommands?.takeIf { it.isNotEmpty() } ?: throw IllegalStateException("Challenge reply has no commands")
        return sessionId to commands
    }

    suspend fun sendChallengeResponse(deviceId: String, sessionId: String, commands: List<String>) {
        commands.forEach { connector.sendCommand(ama, it) }
        logger.log(SidewalkLogLevel.DEBUG, "Challenge: sent ${commands.size} command(s) for session $sessionId")
    }

    /** Reads the device's answer: public key, nonce and proof. */
    suspend fun exchangeCommand(txId: String, deviceId: String, dataFormat: DataFormat, beacon: RawBeacon): ByteArray {
        this.dataFormat = dataFormat
        return connector.connection.receivePacket(ama)
    }

    /** Hands the device's answer to the cloud, which checks the proof; a refusal throws. */
    suspend fun writeMessage(deviceId: String, receiveMsg: ByteArray, txId: String, beacon: RawBeacon) {
        val (headers, body) = RegisterRequest(
            SidewalkAuth.fetchBearerToken(authProvider),
            deviceId,
            sessionId = sessionId,
            haloCommandMap = mapOf(txId to receiveMsg.toHex()),
            dataFormat = dataFormat,
        )
        SidewalkProxyService.parseResponse(proxy.verifyChallenge(headers, body))
    }

    /** Derives the session key from the device's answer. */
    fun readMessage(receiveMsg: ByteArray): ByteArray {
        require(receiveMsg.size >= DEVICE_KEY_SIZE + NONCE_SIZE) { "Device answer too short: ${receiveMsg.size}" }
        val pair = checkNotNull(keyPair) { "No challenge was requested" }
        val params = (pair.public as ECPublicKey).params
        val devicePoint = ECPoint(BigInteger(1, receiveMsg.copyOfRange(1, 33)), BigInteger(1, receiveMsg.copyOfRange(33, DEVICE_KEY_SIZE)))
        val deviceKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(devicePoint, params))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(pair.private)
            doPhase(deviceKey, true)
            generateSecret()
        }
        val deviceNonce = receiveMsg.copyOfRange(DEVICE_KEY_SIZE, DEVICE_KEY_SIZE + NONCE_SIZE)
        return MessageDigest.getInstance("SHA-256").run {
            update(secret)
            update(mobileNonce)
            update(deviceNonce)
            digest()
        }.copyOf(KEY_SIZE)
    }

    private fun ByteArray.toHex(): String = joinToString("", transform = HexFormatter)

    private fun BigInteger.toFixed(): ByteArray =
        toByteArray().let { if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }

    companion object {
        const val NONCE_SIZE = 16
        const val DEVICE_KEY_SIZE = 65
        const val KEY_SIZE = 16
    }
}
