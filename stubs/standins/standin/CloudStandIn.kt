/*
 * Stand-in for the SDK's cloud services (halo service, proxy service, token service), which can't be had
 * here: a small HTTPS server on localhost serving just the endpoints the SDK calls, with in-memory state.
 * Its self-signed certificate is trusted through the JVM's trust-store setting, and the SDK is pointed at
 * it through the `sidewalk.cloud.url` system property.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class CloudStandIn private constructor(private val server: HttpsServer) {

    /** What the cloud knows of one device of the account. */
    class Device(val endpointId: String, val smsn: String, val seedType: String, val txIds: Map<Long, String>) {
        /** The tx id a device advertises now: the latest whose seed is not after [time]. */
        fun currentTxId(time: Long = if (seedType == "time-based") System.currentTimeMillis() / 1000 else 0L) =
            txIds.filterKeys { it <= time }.maxBy { it.key }.value
    }

    val devices = CopyOnWriteArrayList<Device>()
    val syncRequests = CopyOnWriteArrayList<JsonObject>()
    val url: String get() = "https://localhost:${server.address.port}"
    private val random = SecureRandom()
    val gson = Gson()

    fun hex(size: Int) = ByteArray(size).also(random::nextBytes).joinToString("") { "%02X".format(it) }

    /** Makes the auth materials of a new device: tx ids an hour apart around now, or counters 0..3. */
    fun addDevice(timeBased: Boolean = true): Device {
        val now = System.currentTimeMillis() / 1000
        val seeds = if (timeBased) (-2..2).map { now + it * 3600L } else (0..3).map { it.toLong() }
        val device = Device("EP-" + hex(4), hex(8), if (timeBased) "time-based" else "counter", seeds.associateWith { hex(5) })
        devices += device
        return device
    }

    fun route(path: String, tokenHeader: String = "X-Amz-Access-Token", handler: (HttpExchange, JsonObject) -> Pair<Int, Any?>) {
        server.createContext(path) { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
            val (status, reply) = try {
                if (ex.requestHeaders.getFirst(tokenHeader).isNullOrBlank()) 401 to null
                else handler(ex, json)
            } catch (e: Exception) {
                500 to mapOf("error" to e.toString())
            }
            val bytes = (reply?.let { gson.toJson(it) } ?: "").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    private fun syncPublishData(request: JsonObject): Pair<Int, Any?> {
        syncRequests += request
        // A request for named transactions gets only the devices that own one of them.
        val wanted = request.getAsJsonArray("authMaterial")?.map { it.asJsonObject.get("deviceRef").asString.uppercase() }
        val materials = devices.filter { device -> wanted == null || device.txIds.values.any { it.uppercase() in wanted } }.map {
            mapOf(
                "id" to it.endpointId, "deviceRef" to it.endpointId, "category" to "pan",
                "value" to it.txIds.values.toList(), "smsn" to it.smsn,
                "calculationSeed" to mapOf("type" to it.seedType, "value" to it.txIds.keys.toList()),
            )
        }
        return 200 to mapOf(
            "deviceType" to request.get("deviceType").asString, "deviceId" to request.get("deviceId").asString,
            "authMaterial" to materials,
        )
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts the server on a free localhost port, trusts its certificate and points the SDK at it. */
        fun start(): CloudStandIn {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
            val trustStore = File.createTempFile("cloud-standin", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("cloud-standin", certificate.certificate)
                trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(serverCertificates.sslContext())
            val cloud = CloudStandIn(server)
            cloud.route("/api/v1/halo/datapublish/mobile/sync") { _, body -> cloud.syncPublishData(body) }
            cloud.serveAccount()
            cloud.serveConnect()
            cloud.serveRegister()
            server.start()
            System.setProperty("sidewalk.cloud.url", cloud.url)
            return cloud
        }
    }
}
