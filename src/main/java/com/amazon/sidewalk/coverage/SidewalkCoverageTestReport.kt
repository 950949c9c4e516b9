/*
 * The device's summary of a coverage test.
 */
package com.amazon.sidewalk.coverage

data class SidewalkCoverageTestReport(
    val linkType: Int,
    val outputPower: Int,
    val totalPongs: Int,
    val totalPkts: Int,
    val meanRssi: Int,
    val meanSnr: Int,
    val stdRssi: Double,
    val stdSnr: Double,
    val meanLatency: Int
)
