/*
 * Runs a coverage test against a connected device over BLE and streams its progress as
 * SidewalkCoverageTestEvent values. start checks preconditions and ranges, may open a cloud
 * packet-log session, sends an encrypted start command and waits for its status, relays ping/pong
 * updates until the duration ends or stop cancels them, then requests, uploads and emits the
 * report. Every command is ASL-encrypted, flex-encrypted with the current transaction id and
 * masterKey, and sent through deviceConnector. Replies come from dispatcher handlers keyed by
 * QuoteChars.SINGLE_QUOTE and a command id: 0 start, 1 stop, 2 result, 3 ping stream.
 */
package com.amazon.sidewalk.coverage

import android.content.Context

import app.triple.AslCodec
import app.triple.AslMessageKind

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider

import app.sort.FlexCodec
import app.sort.FlexHeader
import app.sort.FlexVersion
import app.sort.Packet

import app.stream.Buffer
import app.stream.BufferWriter

import app.ama.AmaCodec

import cloudapi.HaloService

import app.storage.SidewalkAuthRepository

import app.source.BleDispatcherImpl
import app.source.Observable
import app.source.TimedReader

import errors.CoverageError.CoverageBusyError
import errors.CoverageError.CoverageDeniedError
import errors.CoverageError.CoverageInvalidIntervalError
import errors.CoverageError.CoverageNotConnectedError
import errors.CoverageError.CoverageNotSupportedError
import errors.CoverageError.CoverageGenericError

import app.chars.QuoteChars

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import app.protocol.RawBeacon

import app.device.CellularSignalStrengthProvider
import app.device.LocationProvider
import app.device.SidewalkAuth
import app.device.CoverageAslCodecTimeout

import app.sidewalk.ble.SidewalkDeviceConnector

internal class CoverageTestExecutor(
	private val context: Context,
	private val endpointId: String,
	private val deviceName: String,
	private val authMaterialsSyncer: SidewalkAuthRepository,
	private val authProvider: SidewalkAuthProvider,
	private val haloService: HaloService,
	private val bleConnector: SidewalkDeviceConnector,
	private val rawBeacon: RawBeacon,
	private val deviceConnector: SidewalkDeviceConnector,
	private var masterKey: ByteArray,
	private val flexCodec: FlexCodec,
	private val aslCodec: AslCodec,
	private val amaCodec: AmaCodec,
	private val dispatcher: BleDispatcherImpl,
	val locationProvider: LocationProvider,
	private val cellularSignalStrengthProvider: CellularSignalStrengthProvider,
	private val logger: SidewalkLogging
) {

	/**
	 * Set by observePingPong and cancelled by stop; cancelling it ends the ping/pong phase early
	 * so start moves on to the report.
	 */
	private var pingPongJob: Job? = null
	/**
	 * Copied from start's argument so bleStopCommand encodes the same progress flag; it stays
	 * false if stop runs before any start.
	 */
	private var shouldReceivePingPongProgress = false

	/**
	 * The flow is cold, so nothing happens until it is collected; onStart begins speed logs on
	 * both connectors before the body runs, and onCompletion stops them whether the body finishes,
	 * throws or is cancelled.
	 */
	fun start(pingInterval: Int, testDuration: Int, shouldReceivePingPongProgress: Boolean, allowDataCollection: Boolean): Flow<SidewalkCoverageTestEvent> = channelFlow {
		if (rawBeacon.isOobe() && rawBeacon.version == 4) {
			throw CoverageNotConnectedError
		}

		if (!deviceConnector.connection.isConnected()) {
			throw CoverageBusyError
		}

		// Accepted values are an interval of 5 to 16383, an interval no larger than the duration,
		// and a duration up to 65535. For example, interval 10 with duration 60 passes, interval
		// 70 with duration 60 fails, and interval 4 fails the first test.
		if (pingInterval !in MIN_INTERVAL until (MAX_INTERVAL + 1) || pingInterval > testDuration || testDuration !in pingInterval until (MAX_DURATION + 1)) {
			throw CoverageInvalidIntervalError
		}

		// Kept on the executor because stop runs outside this flow and needs the same flag.
		this@CoverageTestExecutor.shouldReceivePingPongProgress = shouldReceivePingPongProgress
		logger.log(SidewalkLogLevel.INFO, "Coverage Test: Test start with duration = $testDuration, interval = $pingInterval, detailed ping/pong = $shouldReceivePingPongProgress")

		val sessionId = startSession(pingInterval, testDuration, shouldReceivePingPongProgress, allowDataCollection)

		send(SidewalkCoverageTestEvent.TestStart(testDuration))
		// Suspends for up to testDuration seconds, so CollectingReport is sent only after the
		// ping/pong phase ends by timeout or by stop.
		observePingPong(sessionId, testDuration, allowDataCollection, this)
		send(SidewalkCoverageTestEvent.CollectingReport)

		// The result request must go out before processResult waits on handler 2 for the report.
		bleResultCommand()
		processResult(sessionId, allowDataCollection, this)
	}.onStart {
		bleConnector.startBleSpeedLog(allowDataCollection)
		deviceConnector.startBleSpeedLog(allowDataCollection)
	}.onCompletion {
		bleConnector.stopLog()
		deviceConnector.stopLog()

		// Every logger uploads before any logger clears its data, and each call fetches a fresh
		// transaction id.
		if (allowDataCollection) {
			val loggers = listOfNotNull(bleConnector.bleSpeedLogger, deviceConnector.bleSpeedLogger)
			loggers.forEach {
				it.batchUpload(endpointId, getTxId())
			}
			loggers.forEach {
				it.clearLogData(endpointId, getTxId())
			}
		}
	}

	/**
	 * Sends the stop command and waits for its status reply. Any failure, including a missing
	 * handler or a reply that is not an Int, is only logged, and the finally block always cancels
	 * the ping/pong job so a running start flow proceeds to the report.
	 */
	suspend fun stop() {
		try {
			bleStopCommand()
			val dst = QuoteChars.SINGLE_QUOTE
			val reader = dispatcher.lut.lookup(dst, 1)
			if (reader !is TimedReader<*>) {
				throw NoSuchElementException("No data found with dst=${dst.joinToString("") { "%02x".format(it) }}, cmdCls=2, cmdId=1")
			}
			// The reply is read only to wait for it, and its value is discarded.
			reader.read(CoverageAslCodecTimeout.responseTimeout) as Int
		} catch (ex : Throwable) {
			logger.log(SidewalkLogLevel.INFO, "Coverage Test: stop command error: $ex")
		} finally {
			pingPongJob?.cancel()
		}
	}

	/**
	 * With data collection allowed, this opens a cloud packet-log session and takes its session
	 * id; otherwise the id stays empty. The cloud call comes first, so its failure throws before
	 * any BLE command is sent, and bleStartResponse then waits for the device to accept.
	 */
	private suspend fun startSession(interval: Int, duration: Int, shouldReceivePingPongProgress: Boolean, allowDataCollection: Boolean): String {
		var sessionId = ""

		if (allowDataCollection) {
			val headers = mapOf(
				"Content-Type" to "application/json",
				"X-Amz-Access-Token" to SidewalkAuth.fetchBearerToken(authProvider),
				"X-Auth-AppId" to context.packageName
			)
			val txId = getTxId()
			val response = haloService.startPktLogs(headers, txId)
			sessionId = HaloService.unwrapBody(response).second.sessionId
		}

		bleStartCommand(interval, duration, shouldReceivePingPongProgress, allowDataCollection)

		bleStartResponse()

		return sessionId
	}

	/**
	 * Reads the report with a fixed 6000 ms timeout. Upload and log-stop failures are caught and
	 * logged, so the report event is still emitted, but a missing handler or a wrong reply type
	 * throws.
	 */
	private suspend fun processResult(sessionId: String, allowDataCollection: Boolean, collector: SendChannel<SidewalkCoverageTestEvent>) {
		// The device answers the result command with its report
		val dst = QuoteChars.SINGLE_QUOTE
		val reader = dispatcher.lut.lookup(dst, 2)
		if (reader !is TimedReader<*>) {
			throw NoSuchElementException("No data found with dst=${dst.joinToString("") { "%02x".format(it) }}, cmdCls=2, cmdId=2")
		}
		val report = reader.read(6000L) as CoverageTestReport

		if (allowDataCollection) {
			val headers = mapOf(
				"Content-Type" to "application/json",
				"X-Amz-Access-Token" to SidewalkAuth.fetchBearerToken(authProvider),
				"X-Auth-AppId" to context.packageName
			)
			val txId = getTxId()
			runCatching {
				haloService.uploadCoverageResults(headers, txId, CoverageResultObj.from(context, deviceName, report, sessionId, endpointId, null))
				haloService.stopPktLogs(headers, txId, CoverageSessionObj(sessionId))
			}.onFailure {
				logger.log(SidewalkLogLevel.INFO, "Upload result api failed")
			}
		}

		collector.send(SidewalkCoverageTestEvent.TestReportEvent(report.toPublic()))
	}

	/**
	 * coroutineScope suspends until the launched collector finishes, so batchUploadLogs runs only
	 * after the last ping/pong is handled. If handler 3 is absent or is not an Observable, the
	 * empty flow completes at once.
	 */
	private suspend fun observePingPong(sessionId: String, duration: Int, allowDataCollection: Boolean, collector: SendChannel<SidewalkCoverageTestEvent>) {
		coroutineScope {
			val pingFlow = when (val pingFlowObservable = dispatcher.lut.lookup(QuoteChars.SINGLE_QUOTE, 3)) {
				null -> emptyFlow()
				is Observable<*> -> PingPongCastFlow(pingFlowObservable.observe().filterNotNull())
				else -> emptyFlow()
			}

			val pingPongHandler = PingPongHandler(context, haloService, authProvider, logger, bleConnector, sessionId, collector, locationProvider, cellularSignalStrengthProvider, this@CoverageTestExecutor::getTxId, allowDataCollection)

			pingPongJob = launch {
				// The duration is in seconds, so 60 becomes 60000 ms. On timeout withTimeoutOrNull
				// returns null instead of throwing, so the phase ends without an error.
				withTimeoutOrNull(duration * 1000L) {
					pingFlow.collect { pingPongHandler.addPingPong(it) }
				}
			}
			// When stop cancels the job, join returns and the scope carries on to the log upload.
			pingPongJob?.join()
			pingPongHandler.batchUploadLogs()
		}
	}

	private suspend fun bleStartResponse() {
		val dst = QuoteChars.SINGLE_QUOTE
		val reader = dispatcher.lut.lookup(dst, 0)
		if (reader !is TimedReader<*>) {
			throw NoSuchElementException("No data found with dst=${dst.joinToString("") { "%02x".format(it) }}, cmdCls=2, cmdId=0")
		}
		// Status 0 lets the session continue, 6 and 33 map to their own errors, and any other
		// value is carried inside CoverageGenericError.
		when (val status = reader.read(CoverageAslCodecTimeout.responseTimeout) as Int) {
			0 -> return
			6 -> throw CoverageNotSupportedError
			33 -> throw CoverageDeniedError
			else -> throw CoverageGenericError(status)
		}
	}

	private suspend fun bleStartCommand(interval: Int, duration: Int, shouldReceivePingPongProgress: Boolean, allowDataCollection: Boolean) {
		val buffer = Buffer()
		// Fields are packed in the order written. The interval fills a 14-bit field and the
		// duration a 16-bit one, matching MAX_INTERVAL and MAX_DURATION, so start's range check
		// keeps both within their fields.
		BufferWriter(buffer).apply {
			write(0, 4)
			write(14, 4)
			write(0)

			if (shouldReceivePingPongProgress) {
				write(1, 3)
			} else {
				write(0, 3)
			}

			write(1, 2)
			write(1)

			if (allowDataCollection) {
				write(1)
			} else {
				write(0)
			}

			write(1, 2)
			write(interval, 14)
			writeUInt16(duration)
			writeUInt8(40)
			flush()
		}

		val cmd = aslCodec.encode(operation = AslMessageKind.SetKind, cls = 2, cmd = 0, message = buffer.bytes)
		val txId = getTxId()
		// The hex transaction id becomes packet bytes two characters at a time, so "0a1b" gives
		// 0x0A, 0x1B.
		val packet = Packet.Inbound(txId.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray())
		val header = FlexHeader.DefaultHeader(QuoteChars.SINGLE_QUOTE)
		val msg = flexCodec.encode(endpointId, header, packet, FlexVersion.DSK, masterKey, cmd)
		deviceConnector.sendPayload(amaCodec, msg, Int.MIN_VALUE)
	}

	/**
	 * Uses the same envelope as the start command but with command id 1, and only the progress
	 * flag varies in the payload.
	 */
	private suspend fun bleStopCommand() {
		val buffer = Buffer()
		BufferWriter(buffer).apply {
			write(0, 5)

			if (shouldReceivePingPongProgress) {
				write(1, 3)
			} else {
				write(0, 3)
			}

			flush()
		}

		val cmd = aslCodec.encode(operation = AslMessageKind.SetKind, cls = 2, cmd = 1, message = buffer.bytes)
		val txId = getTxId()
		val packet = Packet.Inbound(txId.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray())
		val header = FlexHeader.DefaultHeader(QuoteChars.SINGLE_QUOTE)
		val msg = flexCodec.encode(endpointId, header, packet, FlexVersion.DSK, masterKey, cmd)
		deviceConnector.sendPayload(amaCodec, msg, Int.MIN_VALUE)
	}

	/**
	 * Sends command id 2 with GetKind and an empty payload, and the reply arrives through handler
	 * 2.
	 */
	private suspend fun bleResultCommand() {
		val cmd = aslCodec.encode(operation = AslMessageKind.GetKind, cls = 2, cmd = 2, message = byteArrayOf())
		val txId = getTxId()
		val packet = Packet.Inbound(txId.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray())
		val header = FlexHeader.DefaultHeader(QuoteChars.SINGLE_QUOTE)
		val msg = flexCodec.encode(endpointId, header, packet, FlexVersion.DSK, masterKey, cmd)
		deviceConnector.sendPayload(amaCodec, msg, Int.MIN_VALUE)
	}

	companion object {
		const val MIN_INTERVAL = 5 // Minimum interval between pings
		const val MAX_INTERVAL = 16_383 // Maximum interval between pings (14 bit field)
		const val MAX_DURATION = 65_535 // Maximum duration (16 bit field)
	}

	/**
	 * Asks the repository for the latest transaction id using the beacon's frame indicator and tx
	 * id. Every command and cloud call asks again rather than caching it.
	 */
	internal suspend fun getTxId(): String {
		return authMaterialsSyncer.getLatestTxId(rawBeacon.frameIndicator, rawBeacon.txId, endpointId)
	}
}
