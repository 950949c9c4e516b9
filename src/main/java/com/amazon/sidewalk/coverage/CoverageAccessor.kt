/*
 * Joins pushed integers and errors into one timed read: values go into the message channel, errors
 * go to the CoverageState, and read returns or throws whichever comes first, or fails at the
 * timeout.
 */
package com.amazon.sidewalk.coverage

import errors.SidewalkErrors
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import app.source.CoverageState
import app.source.EventEmitter
import app.source.TimedReader

class CoverageAccessor(
    private val errorEmitter: CoverageState,
    private val messageChannel: Channel<Int> = Channel(Channel.CONFLATED)
) : EventEmitter<Int>, TimedReader<Int> {

    override suspend fun emit(event: Int) {
        // With the default conflated channel, this replaces any unread value, so a slow reader
        // sees only the newest one.
        messageChannel.send(event)
    }

    suspend fun emit(error: Throwable) {
        errorEmitter.emit(error)
    }

    /** Returns the next message, rethrows an emitted error, or fails once the timeout elapses. */
    override suspend fun read(timeoutMillis: Long): Int {
        return select {
            messageChannel.onReceive {
                it
            }
            errorEmitter.onError {
                throw it
            }
            this.onTimeout(timeoutMillis) {
                throw SidewalkErrors.BleProtocolException.instance
            }
        }
    }
}
