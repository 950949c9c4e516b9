/*
 * Holds raw packets of other destinations for a timed read; an error emitted on the shared state
 * is thrown to the reader.
 */
package app.coverage

import app.source.CoverageState
import app.source.TimedReader
import errors.SidewalkErrors
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

class AslChannel(
    private val state: CoverageState,
    val channel: Channel<ByteArray>,
) : TimedReader<ByteArray> {

    override suspend fun read(timeoutMs: Long): ByteArray = select {
        channel.onReceive { it }
        state.onError { throw it }
        onTimeout(timeoutMs) { throw SidewalkErrors.BleProtocolException.instance }
    }
}
