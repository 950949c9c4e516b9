/*
 * Completion hook, given the ending cause, which is null on normal finish. It reads the location
 * provider only when data collection is allowed.
 */
package com.amazon.sidewalk.coverage

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun onCompletionBlock(
    collector: FlowCollector<SidewalkCoverageTestEvent>,
    cause: Throwable?,
    allowDataCollection: Boolean,
    executor: CoverageTestExecutor
) {
    if (allowDataCollection) {
        // Only reads the location provider; no further work is done here.
        executor.locationProvider
    }
}
