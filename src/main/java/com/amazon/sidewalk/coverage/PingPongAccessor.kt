/*
 * Moves ping-pong logs from producers to collectors of a flow, with errors sent through a separate
 * state object. Producers call emit to queue logs on a buffered channel, and observe's loop either
 * forwards each log or rethrows an error. Each queued log reaches only one collector.
 */
package com.amazon.sidewalk.coverage

import app.device.AlexaUuids
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield
import app.source.CoverageState
import app.source.EventEmitter
import app.source.Observable
import kotlin.coroutines.coroutineContext

class PingPongAccessor(
    private val errorEmitter: CoverageState,
    private val messageChannel: Channel<PingPongLog> = Channel(Channel.BUFFERED)
) : EventEmitter<PingPongLog>, Observable<PingPongLog> {
    /**
     * Suspends while the channel buffer is full.
     */
    override suspend fun emit(event: PingPongLog) =
        messageChannel.send(event)

    suspend fun emit(error: Throwable) = errorEmitter.emit(error)


    override fun observe(): Flow<PingPongLog> = flow {
        while (true) {
            if (!coroutineContext.isActive) return@flow
            select<Unit> {
                messageChannel.onReceive {
                    // Resolves to the flow collector's emit, not this class's, so the log goes
                    // downstream.
                    emit(it)
                }
                errorEmitter.onError {
                    // Throwing ends the flow with this error.
                    throw it
                }
                onTimeout(AlexaUuids.PING_TIMEOUT_MS) {
                    // Wakes the loop periodically so cancellation is re-checked
                }
            }
            // Lets other coroutines run between iterations.
            yield()
        }
    }
}
