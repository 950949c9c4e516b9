/*
 * Covers beacon parsing and the repository's auth-material lookups against the server that
 * CloudStandIn.start() runs. Adverts built by DeviceStandIn become ScanRecord objects through
 * reflection and go to ScanResultCallback.parseResult, and foreign adverts must fail with
 * SidewalkErrors.IgnorableError. The repository tests count cloud.syncRequests to show when
 * SidewalkAuthRepository calls the cloud. The tx-id tests rewrite the stored delta in
 * time_delta_pref before each lookup.
 */
package app

import android.content.Context
import app.error.AuthSyncException
import app.protocol.ScanResultCallback
import app.storage.AuthMaterial
import app.storage.SidewalkAuthRepository
import app.storage.StorageManager
import cloudapi.HaloService
import com.amazon.sidewalk.SidewalkLogging
import errors.SidewalkErrors
import kotlinx.coroutines.runBlocking
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CloudStandIn
import standin.DeviceStandIn
import standin.SignInStandIn

@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logger = SidewalkLogging { _, _ -> }
    private lateinit var cloud: CloudStandIn

    @Before fun setUp() { cloud = CloudStandIn.start() }

    @After fun tearDown() = cloud.stop()

    /**
     * Each call builds a new repository. Passing one StorageManager to several calls lets stored
     * auth material outlive a single repository, which the sync-count tests rely on.
     */
    private fun repository(token: String = "account-token", storage: StorageManager = StorageManager(context)) =
        SidewalkAuthRepository(context, HaloService.createService(context, cloud.url), SignInStandIn(token), logger, storage)

    /**
     * Builds a ScanResult the way a scan would report it, with rssi -70. ScanRecord.parseFromBytes
     * is reached by reflection with isAccessible set.
     */
    private fun parse(advert: ByteArray) = ScanResultCallback(logger, {}, {}).parseResult(
        ScanResult(DeviceStandIn(context).adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"),
            ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
                .apply { isAccessible = true }.invoke(null, advert) as ScanRecord, -70, 0L))

    /**
     * This passes only if parsing throws SidewalkErrors.IgnorableError; a success or any other
     * exception fails it.
     */
    private fun assertIgnored(advert: ByteArray) =
        assertTrue(runCatching { parse(advert) }.exceptionOrNull() is SidewalkErrors.IgnorableError)

    @Test fun beaconParseReadsFieldsAndIgnoresForeignAdverts() {
        val device = DeviceStandIn(context, name = "Dev02")
        val good = device.advertisement("0A0B0C0D0E", frameIndicator = 1, mode = 1, version = 4, protocol = 2,
            battery = 3, counter = 7, payload = byteArrayOf(9, 8))
        val scanned = parse(good)
        val beacon = scanned.rawBeacon
        // txId is compared in upper case, so the case the parser returns does not matter.
        assertEquals(listOf("Dev02", -70, 4, 3, 1, 7, 1, "0A0B0C0D0E"),
            listOf(scanned.name, scanned.rssi, beacon.version, beacon.batteryLevel, beacon.deviceMode, beacon.counter, beacon.frameIndicator, beacon.txId.uppercase()))
        assertEquals(listOf<Byte>(9, 8), beacon.specificPayload.toList())
        // service UUID 0xFE03 at bytes 5-6 of the advert
        assertIgnored(good.copyOf().also { it[5] = 0x0A })
        // without the manufacturer data structure (it starts at byte 7)
        val mfdLength = good[7] + 1
        assertIgnored(good.copyOfRange(0, 7) + good.copyOfRange(7 + mfdLength, good.size))
        assertIgnored(device.advertisement("0A0B0C0D0E", frameIndicator = 3))
    }

    @Test fun frameIndicatorTwoNeedsNoCloudAndOthersAreIgnored() = runBlocking {
        // Indicator 2 builds AuthMaterial from the txId alone, with an empty map, and sends no
        // sync request.
        assertEquals(AuthMaterial("0A0B0C0D0E", emptyMap(), "0A0B0C0D0E"), repository().fetchAuthMaterial(2, "0A0B0C0D0E", null))
        assertTrue(cloud.syncRequests.isEmpty())
        assertTrue(runCatching { repository().fetchAuthMaterial(5, "0A0B0C0D0E", null) }.exceptionOrNull() is SidewalkErrors.IgnorableError)
    }

    @Test fun latestTxIdIsTheNewestNotAfterDeviceTime() = runBlocking {
        val known = cloud.addDevice()
        val bySeed = known.txIds.toSortedMap().values.toList() // seeds now-2h .. now+2h
        val prefs = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
        fun latest(delta: Long) = runBlocking {
            // commit writes synchronously, so the lookup that follows sees the new delta.
            prefs.edit().putLong("delta", delta).commit()
            repository().getLatestTxId(0, known.currentTxId(), known.endpointId)
        }
        assertEquals(bySeed[2], latest(0))
        // The delta is in seconds. -5400 puts the device clock 1.5 h back, so the newest seed not
        // after it is bySeed[0]. Three hours ahead passes every seed, and three hours back comes
        // before all of them.
        assertEquals(bySeed[0], latest(-5400))
        assertEquals(bySeed[4], latest(3 * 3600))
        assertTrue(runCatching { latest(-3 * 3600) }.exceptionOrNull() is AuthSyncException.NoTxIdBefore)
        // With frame indicator 1, the given txId comes back unchanged.
        assertEquals("given", repository().getLatestTxId(1, "given", known.endpointId))
    }

    @Test fun aMissedTxIdAddsItsDeviceAndKeepsTheCachedOnes() = runBlocking {
        val first = cloud.addDevice()
        val storage = StorageManager(context)
        repository(storage = storage).fetchAuthMaterial(0, first.currentTxId(), null)
        val later = cloud.addDevice()
        repository(storage = storage).fetchAuthMaterial(0, later.currentTxId(), null)
        // The unseen txId triggers a second sync that asks for that device only.
        assertTrue(cloud.syncRequests.last().get("requestedDevOnly").asBoolean)
        repository(storage = storage).fetchAuthMaterial(0, first.currentTxId(), null)
        // The first device's txId is still stored, so no third request is made.
        assertEquals(2, cloud.syncRequests.size)
    }

    @Test fun changedTokenClearsTheStoreAndSyncsAgain() = runBlocking {
        val txId = cloud.addDevice().currentTxId()
        val storage = StorageManager(context)
        repository("token-a", storage).fetchAuthMaterial(0, txId, null)
        repository("token-a", storage).fetchAuthMaterial(0, txId, null)
        // The same token reuses the stored material, so two lookups make only one request.
        assertEquals(1, cloud.syncRequests.size)
        val before = storage.lastHashedToken
        repository("token-b", storage).fetchAuthMaterial(0, txId, null)
        assertEquals(2, cloud.syncRequests.size)
        // A new token changes the stored token hash and forces a new sync.
        assertNotEquals(before, storage.lastHashedToken)
    }
}
