/*
 * Push side of a handler: producers hand it one event at a time.
 */
package app.source

interface EventEmitter<E> {
    suspend fun emit(event: E)
}
