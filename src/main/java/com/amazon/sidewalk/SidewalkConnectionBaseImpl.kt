/*
 * Adapts a CoverageTestManager to SidewalkConnectionBase. Write and disconnect delegate to the
 * manager, and subscribe converts stream errors, by turning thrown errors into
 * SidewalkResult.Failure through SidewalkAuth.toSidewalkError and logging them at ERROR level.
 * Incoming messages come from the session's MESSAGE observable. Coverage tests run on the
 * manager's executor, wrapped by hook objects that each receive the manager.
 */
package com.amazon.sidewalk

import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import errors.CoverageError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import app.protocol.ObservableIds
import app.auth.DeviceRegistrar
import app.auth.EdgeDeviceUnregistrar
import secure.CatchHook
import secure.CompletionHook
import secure.CoverageEventFlow
import app.coverage.CoverageTestManager
import secure.ErrorEmitter
import secure.ObservedMessageFlow
import secure.OnStartHook
import secure.SubscribeCatch
import app.source.MessageHandler
import app.device.SidewalkAuth

internal open class SidewalkConnectionBaseImpl(
    val secureCommunicator: CoverageTestManager,
    private val logger: SidewalkLogging
) : SidewalkConnectionBase {

    /**
     * Returns registerDevice's pair unchanged; unlike the other methods, exceptions here reach
     * the caller instead of becoming a Failure.
     */
    suspend fun register(
        deregistrar: EdgeDeviceUnregistrar,
        deregisterStrategy: DeregisterStrategy,
        registrar: DeviceRegistrar
    ): Pair<String, String> {
        return secureCommunicator.registerDevice(deregistrar, deregisterStrategy, registrar)
    }


    override fun subscribe(): Flow<SidewalkResult<SidewalkMessage>> {
        // Look up the observable that delivers incoming messages on the current session
        val observable = secureCommunicator.session.lut.handlers[ObservableIds.MESSAGE]
        // A missing MESSAGE observable, or one that is not a MessageHandler, yields an empty flow
        // that completes at once with no messages.
        val messages: Flow<SidewalkMessage> = when (observable) {
            null -> emptyFlow()
            is MessageHandler -> ObservedMessageFlow(observable.observe())
            else -> emptyFlow()
        }
        return messages
            .catch(SubscribeCatch(secureCommunicator))
            .map<SidewalkMessage, SidewalkResult<SidewalkMessage>> { SidewalkResult.Success(it) }
            .catch {
                SidewalkAuth.toSidewalkError(it).let { e ->
                    logger.log(SidewalkLogLevel.ERROR, "subscribe() failed, error=$e")
                    emit(SidewalkResult.Failure(e))
                }
            }
    }

    override suspend fun write(message: SidewalkMessage): SidewalkResult<Unit> {
        return try {
            // Success is returned only when handleMessage returns normally; cancellation is
            // rethrown and any other Throwable is converted to a Failure.
            secureCommunicator.handleMessage(message)
            SidewalkResult.Success(Unit)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Throwable) {
            SidewalkAuth.toSidewalkError(err).let { e ->
                logger.log(SidewalkLogLevel.ERROR, "write() failed, error=$e")
                SidewalkResult.Failure(e)
            }
        }
    }

    override suspend fun disconnect(): SidewalkResult<Unit> {
        return try {
            // A throwing close() is logged and reported as a Failure rather than rethrown.
            secureCommunicator.close()
            SidewalkResult.Success(Unit)
        } catch (err: Throwable) {
            SidewalkAuth.toSidewalkError(err).let { e ->
                logger.log(SidewalkLogLevel.ERROR, "disconnect() failed, error=$e")
                SidewalkResult.Failure(e)
            }
        }
    }

    override fun isAvailable(): Boolean = secureCommunicator.isAvailable()

    override fun startCoverageTest(
        config: SidewalkCoverageTestConfig
    ): Flow<SidewalkResult<SidewalkCoverageTestEvent>> {
        val conf = config.toCoverageTestConfig()
        with(conf) {
            try {
                // When the blocked flag is set, the thrown CoverageDeniedError is caught at once
                // and returned as a flow built on ErrorEmitter. Callers see the error only when
                // they collect, not when they call.
                if (secureCommunicator.coverageTestLock.get()) {
                    throw CoverageError.CoverageDeniedError
                }
            } catch (t: Throwable) {
                return flow(ErrorEmitter(t))
            }
            // The four arguments come from conf through with(). OnStartHook runs when collection
            // begins, before any event is emitted.
            val events = secureCommunicator.coverageTestExecutor
                .start(pingInterval, testDuration, shouldReceivePingPongProgress, allowDataCollection)
                .onStart(OnStartHook(secureCommunicator))
            // CatchHook receives errors from the wrapped event flow. CompletionHook runs on every
            // termination: normal completion, error, or cancellation.
            return CoverageEventFlow(events, secureCommunicator)
                .catch(CatchHook(secureCommunicator))
                .onCompletion(CompletionHook(secureCommunicator))
        }
    }

    override suspend fun stopCoverageTest() {
        // No result is returned, so any failure in the manager propagates as an exception.
        secureCommunicator.stopCoverageTest()
    }
}
