/*
 * Progress of a coverage test, in the order a test emits it: TestStart, ping/pong records while the
 * test runs, CollectingReport, then the report.
 */
package com.amazon.sidewalk.coverage

sealed class SidewalkCoverageTestEvent {
    data class TestStart(val testDuration: Int) : SidewalkCoverageTestEvent()

    object CollectingReport : SidewalkCoverageTestEvent() {
        override fun toString(): String = "CollectingReport"
    }

    data class TestReportEvent(val report: SidewalkCoverageTestReport) : SidewalkCoverageTestEvent()

    data class PingEvent(val identifier: Int, val linkType: Int, val outputPower: Int, val timeStamp: Long) :
        SidewalkCoverageTestEvent()

    /** rtt is null when no ping with the same identifier was seen. */
    data class PongEvent(
        val identifier: Int,
        val linkType: Int,
        val rssi: Int,
        val snr: Int,
        val timeStamp: Long,
        val rtt: Int?
    ) : SidewalkCoverageTestEvent()

    data class MissingPongEvent(val identifier: Int, val timeStamp: Long) : SidewalkCoverageTestEvent()
}
