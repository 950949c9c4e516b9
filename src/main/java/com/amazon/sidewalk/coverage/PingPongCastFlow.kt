/*
 * Presents an untyped flow as a Flow<PingPongLog>. Each collection wraps the downstream collector
 * in PingPongCastCollector, which casts elements one at a time.
 */
package com.amazon.sidewalk.coverage

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@OptIn(InternalCoroutinesApi::class)
internal class PingPongCastFlow(val source: Flow<*>) : Flow<PingPongLog> {
    override suspend fun collect(collector: FlowCollector<PingPongLog>) {
        // The cast happens per element during collection, so a wrong element fails only when it
        // arrives.
        source.collect(PingPongCastCollector(collector))
    }
}
