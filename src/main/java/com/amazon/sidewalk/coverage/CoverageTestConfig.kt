/*
 * Holds the settings for one coverage test run as immutable values.
 */
package com.amazon.sidewalk.coverage

class CoverageTestConfig(
    val pingInterval: Int,
    val testDuration: Int,
    val shouldReceivePingPongProgress: Boolean,
    val allowDataCollection: Boolean,
)
