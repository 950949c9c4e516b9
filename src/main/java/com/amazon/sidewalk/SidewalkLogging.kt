package com.amazon.sidewalk

/**
 * Receives the SDK's log lines; apps set one on SidewalkImpl.logger.
 */
fun interface SidewalkLogging {
    fun log(level: SidewalkLogLevel, message: String)
}
