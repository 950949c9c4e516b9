/*
 * Error broadcaster shared by every reader of one session. emit wakes all readers that are waiting
 * at that moment and is not kept for later ones: each emit completes the current deferred and puts a
 * fresh one in its place.
 */
package app.source

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.SelectClause1

class CoverageState {
    private var current = CompletableDeferred<Throwable>()

    suspend fun emit(error: Throwable) {
        val previous = synchronized(this) { current.also { current = CompletableDeferred() } }
        previous.complete(error)
    }

    val onError: SelectClause1<Throwable>
        get() = synchronized(this) { current }.onAwait
}
