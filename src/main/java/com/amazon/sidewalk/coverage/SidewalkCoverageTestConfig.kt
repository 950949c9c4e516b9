/*
 * Holds the public settings for a coverage test: ping interval, test duration and whether progress
 * updates are wanted. It converts them into the internal test configuration.
 */
package com.amazon.sidewalk.coverage

/**
 * [SidewalkCoverageTestConfig] class provides configuration for coverage test.
 * @property [pingInterval] determining how often to send ping message, default 30
 * @property [testDuration] determining how long the test will be run, default 300
 * @property [shouldReceivePingPongProgress] determining whether to receive progress update of on going pingpong.
 * default false
 */
class SidewalkCoverageTestConfig(
    val pingInterval: Int = 30,
    val testDuration: Int = 300,
    val shouldReceivePingPongProgress: Boolean = false
) {
    /**
     * Copies the three settings unchanged and always sets allowDataCollection to false.
     */
    internal fun toCoverageTestConfig(): CoverageTestConfig =
        CoverageTestConfig(
            pingInterval = pingInterval,
            testDuration = testDuration,
            shouldReceivePingPongProgress = shouldReceivePingPongProgress,
            allowDataCollection = false
        )
}
