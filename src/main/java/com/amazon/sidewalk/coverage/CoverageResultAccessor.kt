/*
 * Passes coverage reports from emitters to a single reader through a channel, conflated by
 * default, so an unread report is replaced by the next one. Errors travel separately through the
 * error emitter.
 */
package com.amazon.sidewalk.coverage

import errors.SidewalkErrors
import app.source.CoverageState
import app.source.EventEmitter
import app.source.TimedReader
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

internal class CoverageResultAccessor(
    private val errorEmitter: CoverageState,
    private val messageChannel: Channel<CoverageTestReport> = Channel(Channel.CONFLATED),
): EventEmitter<CoverageTestReport>, TimedReader<CoverageTestReport> {

    override suspend fun emit(event: CoverageTestReport) {
        messageChannel.send(event)
    }

    suspend fun emit(error: Throwable) {
        errorEmitter.emit(error)
    }

    override suspend fun read(timeoutMillis: Long): CoverageTestReport {
        // The first to arrive wins: a report, an emitted error or the timeout. Errors and the
        // timeout are thrown, not returned.
        return select {
            messageChannel.onReceive { report ->
                report
            }
            errorEmitter.onError { error ->
                throw error
            }
            onTimeout(timeoutMillis) {
                throw SidewalkErrors.BleProtocolException.instance
            }
        }
    }
}
