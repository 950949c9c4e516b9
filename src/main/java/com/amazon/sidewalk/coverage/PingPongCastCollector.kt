/*
 * Forwards each untyped value to a PingPongLog collector after casting it.
 */
package com.amazon.sidewalk.coverage

import kotlinx.coroutines.flow.FlowCollector

internal class PingPongCastCollector(val collector: FlowCollector<PingPongLog>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null or non-PingPongLog value throws ClassCastException and ends the collection.
        val pingPongLog = value as PingPongLog
        collector.emit(pingPongLog)
    }
}
