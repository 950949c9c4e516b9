/*
 * Flow pieces of a live connection. The coverage hooks hold the manager's test lock while a test
 * flow is collected (set on start, cleared on any termination) and turn errors into Failure
 * results; the subscribe pieces cast the message flow and pass its errors on.
 */
package secure

import app.coverage.CoverageTestManager
import app.device.SidewalkAuth
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal typealias CoverageResult = SidewalkResult<SidewalkCoverageTestEvent>

internal class OnStartHook(private val manager: CoverageTestManager) : suspend (FlowCollector<SidewalkCoverageTestEvent>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SidewalkCoverageTestEvent>) {
        manager.coverageTestLock.set(true)
    }
}

internal class CompletionHook(private val manager: CoverageTestManager) : suspend (FlowCollector<CoverageResult>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<CoverageResult>, cause: Throwable?) {
        manager.coverageTestLock.set(false)
    }
}

internal class CatchHook(private val manager: CoverageTestManager) : suspend (FlowCollector<CoverageResult>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<CoverageResult>, cause: Throwable) {
        collector.emit(SidewalkResult.Failure(SidewalkAuth.toSidewalkError(cause)))
    }
}

internal class ErrorEmitter(private val error: Throwable) : suspend (FlowCollector<CoverageResult>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<CoverageResult>) {
        collector.emit(SidewalkResult.Failure(SidewalkAuth.toSidewalkError(error)))
    }
}

internal class CoverageEventFlow(
    private val events: Flow<SidewalkCoverageTestEvent>,
    private val manager: CoverageTestManager,
) : Flow<CoverageResult> {
    override suspend fun collect(collector: FlowCollector<CoverageResult>) {
        events.collect { collector.emit(SidewalkResult.Success(it)) }
    }
}

/** Rethrows, so the error reaches the Failure mapping further down the subscribe chain. */
internal class SubscribeCatch(private val manager: CoverageTestManager) : suspend (FlowCollector<SidewalkMessage>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SidewalkMessage>, cause: Throwable) {
        throw cause
    }
}

internal class ObservedMessageFlow(private val source: Flow<*>) : Flow<SidewalkMessage> {
    override suspend fun collect(collector: FlowCollector<SidewalkMessage>) {
        source.collect { collector.emit(it as SidewalkMessage) }
    }
}
