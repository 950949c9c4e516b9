/*
 * Start-of-test hook. It touches the executor's location provider only when data collection is
 * allowed and emits nothing.
 */
package com.amazon.sidewalk.coverage

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun onStartBlock(
    collector: FlowCollector<SidewalkCoverageTestEvent>,
    allowDataCollection: Boolean,
    executor: CoverageTestExecutor,
) {
    // When this is false, the hook has no effect.
    if (allowDataCollection) {
        // Only reads the location provider; no further work is done here.
        executor.locationProvider
    }
}
