/*
 * Runs a timed ping-pong test by passing each PingPongLog from the flow to the handler until
 * testDuration seconds pass.
 */
package com.amazon.sidewalk.coverage

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect

internal suspend inline fun observePingPong(
    testDuration: Int,
    flow: Flow<PingPongLog>,
    handler: PingPongHandler
) {
    // Seconds become milliseconds, e.g. 30 gives 30000. On timeout the block returns null quietly
    // instead of throwing.
    withTimeoutOrNull(testDuration * 1000L) {
        flow.cancellable().collect {
            handler.addPingPong(it)
        }
    }
}
