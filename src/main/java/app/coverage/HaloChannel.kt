/*
 * Passes the device's app messages to subscribers. observe forwards each message, and an error
 * emitted on the shared state ends the flow with that error.
 */
package app.coverage

import app.device.AlexaUuids
import app.source.CoverageState
import app.source.MessageHandler
import com.amazon.sidewalk.message.SidewalkMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield

class HaloChannel(
    private val state: CoverageState,
    private val channel: Channel<SidewalkMessage>,
) : MessageHandler {

    override suspend fun handle(message: SidewalkMessage) {
        channel.send(message)
    }

    override fun observe(): Flow<SidewalkMessage> = flow {
        while (currentCoroutineContext().isActive) {
            select<Unit> {
                channel.onReceive { emit(it) }
                state.onError { throw it }
                // Wakes the loop periodically so cancellation is re-checked
                onTimeout(AlexaUuids.PING_TIMEOUT_MS) {}
            }
            yield()
        }
    }
}
