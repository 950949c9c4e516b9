/*
 * Keeps per-device session keys and the registered account in AccountStore's DataStore. Keys are
 * stored as hex strings under "key_<deviceId>". storeAccount also records the user the current
 * bearer token belongs to, read from the token service.
 */
package keys

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.device.HexFormatter
import app.device.fetchBearerToken
import cloudapi.TokenService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import errors.KeyManagerException
import kotlinx.coroutines.flow.first

class KeyManager(
    private val context: Context,
    private val tokenService: TokenService,
    private val authProvider: SidewalkAuthProvider,
    private val logger: SidewalkLogging,
) {
    private val store get() = with(AccountStore) { context.dataStore }

    fun accountStore(): AccountStore = AccountStore(context)

    suspend fun storeAccount(account: String) {
        val (_, tokenInfo) = TokenService.unwrapBody(tokenService.fetchTokenInfo(authProvider.fetchBearerToken()))
        store.edit {
            it[ACCOUNT] = account
            it[USER_ID] = tokenInfo.userId
        }
        logger.log(SidewalkLogLevel.DEBUG, "Stored account $account for user ${tokenInfo.userId}")
    }

    suspend fun getKey(deviceId: String): ByteArray {
        val hex = store.data.first()[keyOf(deviceId)] ?: throw KeyManagerException.KeyNotFoundException(deviceId)
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    suspend fun storeKey(deviceId: String, key: ByteArray) {
        store.edit { it[keyOf(deviceId)] = key.joinToString("", transform = HexFormatter) }
    }

    suspend fun removeKey(deviceId: String) {
        store.edit { it.remove(keyOf(deviceId)) }
    }

    /** Removes the stored key only if it is still the given master key. */
    suspend fun removeKey(deviceId: String, masterKey: ByteArray) {
        val expected = masterKey.joinToString("", transform = HexFormatter)
        store.edit { if (it[keyOf(deviceId)].equals(expected, ignoreCase = true)) it.remove(keyOf(deviceId)) }
    }

    private fun keyOf(deviceId: String) = stringPreferencesKey("key_$deviceId")

    companion object {
        private val ACCOUNT = stringPreferencesKey("account")
        private val USER_ID = stringPreferencesKey("user_id")
    }
}
