/*
 * Unregisters an edge device from the backend, either alone or as part of a factory reset done
 * over a BLE connection. resetAndUnregister runs the steps strictly in order and shares one
 * connector across them: find, connect, request the reset command, write it, disconnect, wait for
 * the reset-mode beacon, unregister again, then clear local key and auth data. Every backend call
 * goes through fetchHaloCommands, which differs only in the two boolean flags it sends. Each step
 * wraps its failure in its own ApiFailure type, so callers can tell which stage failed.
 */
package app.auth

import app.sidewalk.ble.SidewalkDeviceConnector
import cloudapi.SidewalkProxyService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import app.storage.SidewalkAuthRepository
import app.error.ApiException
import errors.ApiFailure
import errors.BodyError
import errors.SidewalkErrors
import keys.KeyManager
import app.device.fetchBearerToken
import app.device.hexToSmsn
import app.device.toAccessoryError
import app.device.toRequestError

// Unregisters an edge device, optionally factory resetting it over BLE first.
class EdgeDeviceUnregistrar(
    val authProvider: SidewalkAuthProvider,
    val ringFFSProxyService: SidewalkProxyService,
    val logger: SidewalkLogging,
    val keyManager: KeyManager,
    val authMaterialsSyncer: SidewalkAuthRepository,
) {

    // Request the backend with resetDevice=true, commandRequired=false to mark the device as
    // no longer registered. Used as a fallback when the device cannot be scanned or connected.
    suspend fun unregisterWithoutReset(deviceId: String) {
        try {
            // The returned commands are ignored here; only success or failure matters.
            fetchHaloCommands(deviceId, resetDevice = true, commandRequired = false)
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Request unregisterEdgeDevice(true, false) fails, error=$error")
            // Any failure, including token fetch or response parsing, surfaces as UnregisterError.
            throw ApiFailure.UnregisterError { toRequestError(error) }
        }
    }

    // Factory reset flow:
    //   1. Scan for the device and connect to it
    //   2. Ask the backend for the RESET command -> unregisterEdgeDevice(true, true)
    //   3. Write RESET over BLE, read the response, then disconnect
    //   4. Wait until the device advertises in reset mode
    //   5. Request unregisterEdgeDevice(false, false)
    //   6. Clear the cached key and auth materials
    // A scan or connect failure falls back to unregisterEdgeDevice(true, false).
    suspend fun resetAndUnregister(connector: SidewalkDeviceConnector, deviceId: String, timeoutMillis: Int) {
        val existingPeripheral = try {
            val sidewalkDevice = SidewalkDeviceDescriptor.create(endpointIdFilter = deviceId)
            connector.findDevice(sidewalkDevice)
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Scan device failed, error=$error, fallback to unregister device without factory reset.")
            // If this fallback itself throws, its UnregisterError propagates instead of the
            // ConnectError below.
            unregisterWithoutReset(deviceId)
            throw ApiFailure.ConnectError { error }
        }
        // The smsn is taken from the scan result before connecting, because it is needed later to
        // find the device after it has been reset and disconnected.
        val smsn = existingPeripheral.smsn

        val codec = try {
            val device = existingPeripheral.toSidewalkDevice()
            connector.connect(device)
            connector.enableNotifications()
            val protoVer = connector.readProtocolVersion()
            connector.exchangeDeviceInfo()
            // The protocol version becomes the codec that sendCommand and readResponse
            // receive later.
            protoVer
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Connect device failed, error=$error, fallback to unregister device without factory reset.")
            connector.disconnect()
            unregisterWithoutReset(deviceId)
            throw ApiFailure.ConnectError { error }
        }

        // Fetch the RESET haloCommands from the backend.
        val haloCommands = try {
            val commands = fetchHaloCommands(deviceId, resetDevice = true, commandRequired = true)
            // This check runs inside the try, so an empty or null list is also reported as
            // UnregisterError. It guarantees that haloCommands[0] below exists.
            if (commands.isNullOrEmpty()) {
                throw ApiException.EmptyBodyException { BodyError.Empty }
            }
            commands
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Request unregisterEdgeDevice(true, true) failed, error=$error")
            connector.disconnect()
            throw ApiFailure.UnregisterError { toRequestError(error) }
        }

        // Immediately write RESET to the already-connected device; always disconnect afterwards.
        try {
            // Only the first command is written; any further commands in the list are not sent.
            connector.sendCommand(codec, haloCommands[0])
            try {
                // A failed read is only logged, so a device that resets before it answers does not
                // abort the flow.
                connector.bleManager.readResponse(codec)
            } catch (error: Throwable) {
                logger.log(SidewalkLogLevel.INFO, "Read RESET failed and ignore it, error=$error")
            }
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Write RESET command failed, error=$error")
            throw ApiFailure.ResetWriteError { error.toAccessoryError() }
        } finally {
            // This runs on both success and failure, so the link is always closed before the
            // reset-mode scan or the error leaves this method.
            connector.disconnect()
        }

        // Truncate smsn to 5 bytes for the reset-mode scan.
        val truncSmsn = try {
            hexToSmsn(smsn)
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Truncate $smsn to 5 bytes failed, error=$error")
            throw ApiFailure.TruncateError { error }
        }

        // Wait until the device advertises in OOBE-RESET mode.
        // The timeout is clamped to 3..60 seconds.
        val resetTimeoutMillis = timeoutMillis.coerceAtMost(60000).coerceAtLeast(3000).toLong()
        try {
            // The timeout is clamped before this scan, so 1000 becomes 3000 and 120000 becomes
            // 60000. The truncated smsn is used because that is the form the scan matches against.
            val peripheral = connector.scanForPeripheral(smsnFilter = truncSmsn, timeoutMillis = resetTimeoutMillis)
            if (!peripheral.rawBeacon.isResetMode()) {
                // This error is caught just below and reported as SmsnOobeError, just like a scan
                // timeout.
                throw SidewalkErrors.NotInOobe { Throwable("Current mode is ${peripheral.rawBeacon.deviceMode}, resetTimeoutMillis is $resetTimeoutMillis") }
            }
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Device(smsn=$truncSmsn) isn't in OOBE mode, error=$error")
            throw ApiFailure.SmsnOobeError { error.toAccessoryError() }
        }

        try {
            // This runs only after reset mode has been confirmed, so the backend is told with both
            // flags false.
            fetchHaloCommands(deviceId, resetDevice = false, commandRequired = false)
        } catch (error: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Request unregisterEdgeDevice(false, false) fails, error=$error")
            throw ApiFailure.UnregisterNoResetError { toRequestError(error) }
        }
        try {
            keyManager.removeKey(deviceId)
            authMaterialsSyncer.removeDevice(deviceId)
        } catch (error: Throwable) {
            // A failure while clearing local data is only logged, so the method still returns
            // normally after the backend has unregistered the device.
            logger.log(SidewalkLogLevel.INFO, "Ignore clearing cache failure, error=$error")
        }
    }

    // Requests unregisterEdgeDevice from the backend and returns the HaloCommands of the response.
    suspend fun fetchHaloCommands(deviceId: String, resetDevice: Boolean, commandRequired: Boolean): List<String> {
        val token = authProvider.fetchBearerToken()
        val authRequest = AuthRequest(token, deviceId, deviceResetRequired = resetDevice, isCommandRequired = commandRequired)
        val headers = authRequest.buildHeaders()
        val body = authRequest.toJsonBody()
        val response = ringFFSProxyService.unregisterEdgeDevice(headers, body)
        // Only the second part of the parsed response is used.
        val (_, resp) = SidewalkProxyService.parseResponse(response)
        return resp.haloCommands.orEmpty()
    }
}
