/*
 * Contract for a live device connection: message subscription and writes, disconnecting, an
 * availability check, and starting or stopping a coverage test. Failures are reported as
 * SidewalkResult values.
 */
package com.amazon.sidewalk

import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow

public interface SidewalkConnectionBase {
    public fun subscribe(): Flow<SidewalkResult<SidewalkMessage>>
    public suspend fun write(message: SidewalkMessage): SidewalkResult<Unit>
    public suspend fun disconnect(): SidewalkResult<Unit>
    public fun isAvailable(): Boolean

    /**
     * The default builds a fresh SidewalkCoverageTestConfig on each call; overriding
     * implementations inherit this default.
     */
    public fun startCoverageTest(
        config: SidewalkCoverageTestConfig = SidewalkCoverageTestConfig()
    ): Flow<SidewalkResult<SidewalkCoverageTestEvent>>

    public suspend fun stopCoverageTest()
}
