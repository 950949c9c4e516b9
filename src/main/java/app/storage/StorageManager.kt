/*
 * Routes auth-material lookups and emptiness checks to time-based or counter-based storage by sync
 * mode, and guards reads with the last stored hashed token.
 */
package app.storage

import android.content.Context

class StorageManager(
    val timeBasedStorage: TimeBasedStorage,
    val counterStorage: CounterStorage,
) {
    constructor(context: Context) : this(
        TimeBasedStorage(context),
        CounterStorage()
    )

    var lastHashedToken: String? = null

    fun clear() {
        lastHashedToken = null
        timeBasedStorage.clear()
        counterStorage.clear()
    }

    fun getAuthMaterial(type: SyncMode, txId: String, hashedToken: String): AuthMaterial? {
        // A mismatch, including a null lastHashedToken, wipes both stores and returns null, so
        // this method never returns entries cached under another token.
        if (lastHashedToken != hashedToken) {
            clear()
            return null
        }
        return when(type) {
            SyncMode.TIME_BASE -> timeBasedStorage.get(txId)
            SyncMode.COUNTER_BASE -> counterStorage.get(txId)
        }
    }

    fun isEmpty(type: SyncMode): Boolean {
        return when(type) {
            SyncMode.TIME_BASE -> timeBasedStorage.isEmpty()
            SyncMode.COUNTER_BASE -> counterStorage.isEmpty()
        }
    }
}
