/*
 * Stand-in for Nordic's ble-ktx artifact (no.nordicsemi.android:ble-ktx), which is not served here.
 * It provides only what the SDK calls: Request.suspend(), which enqueues a request on its
 * BleManager and suspends until the request's done, fail or invalid callback fires. Cancelling
 * the coroutine cancels a timeoutable request (connect, disconnect, ...).
 */
package no.nordicsemi.android.ble.ktx

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.TimeoutableRequest
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException

suspend fun Request.suspend(): Unit = suspendCancellableCoroutine { continuation ->
    val request = this
    continuation.invokeOnCancellation { (request as? TimeoutableRequest)?.cancel() }
    request
        .done { if (continuation.isActive) continuation.resume(Unit) }
        .fail { _, status -> if (continuation.isActive) continuation.resumeWithException(RequestFailedException(request, status)) }
        .invalid { if (continuation.isActive) continuation.resumeWithException(InvalidRequestException(request)) }
        .enqueue()
}
