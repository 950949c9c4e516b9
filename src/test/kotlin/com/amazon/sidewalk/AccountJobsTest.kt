/*
 * Drives the account-level Sidewalk calls against the server that CloudStandIn.start() runs:
 * remote certificate authentication, deregistration, clearing the account cache, and what reaches
 * an app-supplied logger. Each test builds its own Sidewalk from the Robolectric application and a
 * SignInStandIn, then inspects cloud.account or cloud.syncRequests. scanOnce waits with awaitMain
 * at each step, so the advert is sent only while a scan callback is registered. Sidewalk.logger is
 * set on the class rather than on an instance, so tearDown resets it to null.
 */
package com.amazon.sidewalk

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.SidewalkResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import keys.AccountStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.DeviceStandIn
import standin.SignInStandIn
import standin.account
import standin.sha256

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn

    @Before fun setUp() { cloud = CloudStandIn.start() }

    @After fun tearDown() {
        Sidewalk.logger = null
        cloud.stop()
    }

    private fun csr(endpointId: String) = JsonObject().apply {
        addProperty("endpointId", endpointId)
        // The csr field holds the Base64 of a short text that names the endpoint.
        addProperty("csr", Base64.getEncoder().encodeToString("csr of $endpointId".toByteArray()))
    }

    /** Scans until [txId]'s beacon is reported, then stops the scan. */
    private fun scanOnce(sidewalk: Sidewalk, txId: String) {
        val device = DeviceStandIn(context).apply { powerOn() }
        val scanner = shadowOf(device.adapter.bluetoothLeScanner)
        val (results, cancel) = collectAll(sidewalk.scan())
        // The advert is sent only after the scan has registered a callback with the shadow
        // scanner.
        awaitMain { scanner.scanCallbacks.isNotEmpty() }
        device.advertise(device.advertisement(txId, frameIndicator = 0))
        awaitMain { results.isNotEmpty() }
        cancel()
        // Waiting for the callbacks to be removed lets the next scanOnce start from a stopped
        // scan.
        awaitMain { scanner.scanCallbacks.isEmpty() }
    }

    @Test fun remoteAuthenticateReturnsWhatTheCloudSignedForTheRequest() = runBlocking {
        cloud.account.register("EP-REMOTE")
        val body = csr("EP-REMOTE")
        val result = Sidewalk(context, SignInStandIn()).remoteCertificateProvisioningAuthenticate(CertificateSigningRequest(body))
        val ok = result as AuthenticateRemoteDeviceResult.Success
        val sent = Gson().toJson(body).toByteArray()
        // The hash covers the Gson serialization of the body, which are the bytes the test expects
        // the SDK to have sent.
        assertEquals(sha256(sent), ok.requestHash)
        // The cloud recorded the same hash under the returned transaction id.
        assertEquals(ok.requestHash, cloud.account.authentications[ok.transactionId])
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(ok.ed25519Cert)))
        // ed25519Cert is read as an X.509-encoded public key, and signature must verify over the
        // sent bytes.
        assertTrue(Signature.getInstance("Ed25519").run { initVerify(key); update(sent); verify(Base64.getDecoder().decode(ok.signature)) })
        assertEquals(cloud.account.p256.certificatePem(), ok.p256r1Cert)
        // a device of no one's account: the cloud answers 403
        val denied = Sidewalk(context, SignInStandIn()).remoteCertificateProvisioningAuthenticate(CertificateSigningRequest(csr("EP-OTHER")))
        assertTrue((denied as AuthenticateRemoteDeviceResult.Failure).error is SidewalkError.CloudReturnedError)
        // Revoking the token that SignInStandIn() signs in with turns the same request into
        // AuthTokenInvalid.
        cloud.account.revokedTokens += "account-token"
        val revoked = Sidewalk(context, SignInStandIn()).remoteCertificateProvisioningAuthenticate(CertificateSigningRequest(body))
        assertEquals(SidewalkError.AuthTokenInvalid, (revoked as AuthenticateRemoteDeviceResult.Failure).error)
    }

    @Test fun deregisterWithoutResetRemovesTheCloudRegistration() = runBlocking {
        cloud.account.register("EP-GONE")
        cloud.account.register("EP-STAYS")
        assertTrue(Sidewalk(context, SignInStandIn()).deregister("EP-GONE", factoryReset = false) is SidewalkResult.Success)
        // factoryReset = false still removes the cloud registration, and only for that endpoint.
        assertEquals(setOf("EP-STAYS"), cloud.account.registrations.keys)
    }

    @Test fun clearAccountCacheEmptiesKeyStoreAndAuthMaterials() {
        // The DataStore from AccountStore is seeded with one key entry so that its removal can be
        // checked.
        val store = with(AccountStore) { context.dataStore }
        runBlocking { store.edit { it[stringPreferencesKey("key_EP-1")] = "00112233" } }
        val sidewalk = Sidewalk(context, SignInStandIn())
        val txId = cloud.addDevice().currentTxId()
        // each scan syncs only when the auth-material store has nothing for the beacon
        scanOnce(sidewalk, txId); scanOnce(sidewalk, txId)
        // The second scan of the same txId found its auth material stored and made no request.
        assertEquals(1, cloud.syncRequests.size)
        assertTrue(runBlocking { sidewalk.clearAccountCache() } is SidewalkResult.Success)
        // The seeded key entry is gone, along with everything else in the store.
        assertTrue(runBlocking { store.data.first() }.asMap().isEmpty())
        scanOnce(sidewalk, txId)
        // With the auth materials cleared, the same beacon needs a sync again.
        assertEquals(2, cloud.syncRequests.size)
    }

    @Test fun appLoggerReceivesInfoAndErrorLinesButNoDebug() = runBlocking {
        // A concurrent list is used, since the logger may run off the test thread.
        val lines = CopyOnWriteArrayList<Pair<SidewalkLogLevel, String>>()
        Sidewalk.logger = SidewalkLogging { level, message -> lines += level to message }
        val sidewalk = Sidewalk(context, SignInStandIn())
        scanOnce(sidewalk, cloud.addDevice().currentTxId())
        // An endpoint the cloud does not know makes deregister fail, which produces the ERROR line
        // checked below.
        val result = sidewalk.deregister("EP-UNKNOWN", factoryReset = false)
        assertTrue((result as SidewalkResult.Failure).exception is SidewalkError.CloudReturnedError)
        assertTrue(lines.any { it.first == SidewalkLogLevel.INFO && "SDK version" in it.second })
        assertTrue(lines.any { it.first == SidewalkLogLevel.ERROR && "Deregister failed" in it.second })
        assertFalse(lines.any { it.first == SidewalkLogLevel.DEBUG })
    }
}
