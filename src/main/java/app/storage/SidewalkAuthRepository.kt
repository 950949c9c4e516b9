/*
 * Resolves auth material for a transaction from local storage, or fetches PAN materials from the
 * cloud API and caches them by seed type. fetchAuthMaterial maps the frame indicator to a sync
 * mode, checks the cache, calls fetchAndGroupMaterials, stores the results, then reads back.
 * getLatestTxId uses it to pick the newest time-based tx id. StorageManager's lastHashedToken ties
 * the cached entries to the current bearer token.
 */
package app.storage

import android.content.Context
import cloudapi.HaloService
import app.device.DeviceIdProvider
import app.device.fetchBearerToken
import app.device.toRequestError
import app.error.AuthSyncException
import errors.SidewalkErrors
import app.random.TokenHasher
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.authmaterials.AuthMaterialsRequest
import app.protocol.RawBeacon
import java.util.UUID
import kotlinx.coroutines.CancellationException

class SidewalkAuthRepository(
    private val context: Context,
    private val service: HaloService,
    private val authProvider: SidewalkAuthProvider,
    private val logger: SidewalkLogging,
    val storageManager: StorageManager,
) {
    constructor(
        context: Context,
        service: HaloService,
        authProvider: SidewalkAuthProvider,
        logger: SidewalkLogging
    ) : this(context, service, authProvider, logger, StorageManager(context))

    suspend fun fetchAuthMaterial(frameIndicator: Int, txId: String, endpointId: String?): AuthMaterial {
        // Indicator 0 selects time-based and 1 counter-based; 2 skips storage and the network,
        // returning txId as both deviceRef and smsn with no tx ids; anything else raises an
        // ignorable error.
        val type =
            when (frameIndicator) {
                0 -> SyncMode.TIME_BASE
                1 -> SyncMode.COUNTER_BASE
                2 -> return AuthMaterial(txId, emptyMap(), txId)
                else -> {
                    throw SidewalkErrors.IgnorableError {
                        IllegalArgumentException("Invalid frame indicator, txId=$txId, frameIndicator=$frameIndicator")
                    }
                }
            }
        // The hash is compared with lastHashedToken, so a changed bearer token invalidates the
        // cache.
        val hashedToken = TokenHasher.hash(authProvider.fetchBearerToken())

        // Check if there is already an entry in the storage database that matches the provided txId
        var authMaterial = storageManager.getAuthMaterial(type, txId, hashedToken)
        if (authMaterial != null) return authMaterial

        // Fetch auth material only if there is no matching tx in the database
        val notConsumedTxs =
            if (!storageManager.isEmpty(type)) {
                listOf(AuthMaterialsRequest.AuthMaterialRequest(UUID.randomUUID().toString(), txId, "discovered"))
            } else emptyList()
        val materialsBySeedType = fetchAndGroupMaterials(notConsumedTxs)

        // Store the fetched materials, resetting storage when the token has changed
        if (notConsumedTxs.isEmpty()) {
            if (storageManager.lastHashedToken != hashedToken) {
                if (storageManager.lastHashedToken != null) storageManager.clear()
                storageManager.lastHashedToken = hashedToken
            }
            // Groups are keyed by seed type, and a missing group leaves that store untouched.
            materialsBySeedType["time-based"]?.let { storageManager.timeBasedStorage.replaceAll(it) }
            materialsBySeedType["counter"]?.let { storageManager.counterStorage.replaceAll(it) }
        } else {
            if (storageManager.lastHashedToken != hashedToken) {
                if (storageManager.lastHashedToken != null) storageManager.clear()
                storageManager.lastHashedToken = hashedToken
            }
            materialsBySeedType["time-based"]?.let { storageManager.timeBasedStorage.insertAll(it) }
            materialsBySeedType["counter"]?.let { storageManager.counterStorage.insertAll(it) }
        }

        // With an endpoint id, the entry is peeked by endpoint instead of being looked up by txId.
        authMaterial = if (endpointId != null) {
            when {
                storageManager.lastHashedToken != hashedToken -> { storageManager.clear(); null }
                type == SyncMode.TIME_BASE -> storageManager.timeBasedStorage.peek(endpointId)
                else -> storageManager.counterStorage.peek(endpointId)
            }
        } else {
            // Without one, the txId lookup is retried against the freshly stored entries.
            storageManager.getAuthMaterial(type, txId, hashedToken)
        }

        // If no tx id is found, throw an error
        return authMaterial ?: throw AuthSyncException.NoTxIdFound(txId, frameIndicator)
    }

    /** Requests auth materials and groups those with a PAN smsn by calculation seed type */
    private suspend fun fetchAndGroupMaterials(requests: List<AuthMaterialsRequest.AuthMaterialRequest>): Map<String, List<AuthMaterial>> {
        val deviceId = DeviceIdProvider.getDeviceId(context)

        val authMaterials =
            try {
                val token = authProvider.fetchBearerToken()
                val request = AuthMaterialsRequest(token = token, deviceId = deviceId, authMaterial = requests)
                val (headers, body) = request
                val (_, responseBody) = HaloService.unwrapBody(service.syncPublishData(headers, body))
                responseBody.authMaterial
            } catch (e: Throwable) {
                // Any failure in fetching the token, calling the service or parsing the response
                // is wrapped as FetchFailed.
                throw AuthSyncException.FetchFailed { toRequestError(e) }
            }

        val panMaterials = authMaterials.mapNotNull {
            val smsn = it.smsn
            // Drops entries with no smsn or whose category is not "pan" in any letter case, and
            // pairs each kept entry with its smsn.
            if (smsn != null && it.category.equals("pan", ignoreCase = true)) it to smsn else null
        }

        // Seed values pair with response values by position: zip stops at the shorter list and a
        // later duplicate seed overwrites an earlier one, so seeds [100, 200] with values [a, b,
        // c] give {100=a, 200=b}.
        return panMaterials.groupBy { it.first.calculationSeed.type }.mapValues { (_, values) ->
            values.map { (response, smsn) ->
                AuthMaterial(response.deviceRef, response.calculationSeed.value.zip(response.value).toMap(), smsn)
            }
        }
    }

    /**
     * Syncs the auth material for a scanned beacon; cancellation is rethrown, any other failure is
     * returned as a failed Result.
     */
    suspend fun RawBeacon.syncAuthMaterials(): Result<AuthMaterial> =
        try {
            Result.success(fetchAuthMaterial(frameIndicator, txId, null))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * Removes the id from both stores, so the caller doesn't name a sync mode.
     */
    fun removeDevice(sidewalkId: String) {
        storageManager.timeBasedStorage.remove(sidewalkId)
        storageManager.counterStorage.remove(sidewalkId)
    }

    /**
     * Fetches a valid tx id to use for a given frame indicator and endpoint id.
     *
     * If [frameIndicator] is not 0 (TIME_BASE), the originally provided [txId] is returned.
     * For frame indicator 0 (TIME_BASE), the latest tx id of the auth material that is not
     * later than the present device time is returned.
     */
    suspend fun getLatestTxId(frameIndicator: Int, txId: String, endpointId: String): String {
        if (frameIndicator != 0) return txId

        // get the device time in epoch seconds
        val deltaEpochTime = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE).getLong("delta", 0L)
        // The stored delta, 0 by default, shifts the clock: 5,000,500 ms with a delta of -100
        // gives 4,900 seconds.
        val deviceTime: Long = (System.currentTimeMillis() / 1000L) + deltaEpochTime

        val authMaterial = fetchAuthMaterial(frameIndicator, txId, endpointId)
        // Keeps tx ids at or before the device time and takes the latest, so {100=a, 200=b, 300=c}
        // at time 250 yields b; if none qualifies, NoTxIdBefore is thrown.
        return authMaterial.txIds.filter { it.key <= deviceTime }.maxByOrNull { it.key }?.value
            ?: throw AuthSyncException.NoTxIdBefore(deviceTime)
    }
}
