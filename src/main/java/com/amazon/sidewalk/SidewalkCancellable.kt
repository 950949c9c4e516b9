package com.amazon.sidewalk

/**
 * Handle returned by callback-style calls; cancel stops the running work.
 */
fun interface SidewalkCancellable {
    fun cancel()
}
