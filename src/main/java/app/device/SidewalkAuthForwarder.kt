/*
 * Each method passes its arguments straight to a helper or extension function and returns that
 * result unchanged; the object holds no state, so calls need no order.
 */
package app.device

import android.content.Context
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError

/**
 * Calls the top-level helpers of SidewalkAuth.kt through one class name.
 */
object SidewalkAuth {
    fun toAccessoryError(e: Throwable): errors.SidewalkErrors = e.toAccessoryError()

    /**
     * The package qualifier makes this call the top-level toRequestError, not this member calling
     * itself.
     */
    fun toRequestError(e: Throwable): app.error.ApiException = app.device.toRequestError(e)

    fun <K, V> unmodifiableCopy(map: Map<K, V>): Map<K, V> = map.unmodifiableCopy()

    fun getAppName(context: Context): String = context.getAppName()

    fun getAppVersion(context: Context): String = context.getAppVersion()

    fun toSidewalkError(e: Throwable): SidewalkError = e.toSidewalkError()

    suspend fun fetchBearerToken(authProvider: SidewalkAuthProvider): String = authProvider.fetchBearerToken()
}
