/*
 * Converts the program's error types into SDK SidewalkError values, maps raw throwables into
 * ApiException or SidewalkErrors, and supplies token, app-info, map and serial helpers. The public
 * toSidewalkError dispatches on the throwable's type and hands off to private overloads for
 * ConnectionException, ApiException, ServerError and SidewalkErrors, each taking an optional override
 * message. A message passed in from an outer wrapper always wins over the inner error's own
 * message or detail, so the most outer description reaches the result.
 */
package app.device

import android.content.Context
import android.content.pm.PackageManager.NameNotFoundException
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import com.google.gson.JsonParseException
import app.error.ApiException
import app.error.CoverageException
import app.error.ScanErrorReason
import app.errors.ConnectorError
import errors.ApiFailure
import errors.BodyError
import errors.ConnectionException
import errors.CoverageError
import errors.MetricsError
import errors.ServerError
import errors.SidewalkErrors
import java.io.EOFException
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/**
 * Races the token request against a 5 second timeout and returns the token as a bearer header value.
 */
suspend fun SidewalkAuthProvider.fetchBearerToken(): String {
    // The token request runs in its own producer so it can race the timeout producer inside
    // select.
    val tokenChannel = CoroutineScope(SidewalkAuthProvider.primaryDispatcher).produce {
        send(getToken())
    }
    // The timeout producer sends a Failure only after 5000 ms, so it loses whenever the token
    // arrives first.
    val timeoutChannel = CoroutineScope(SidewalkAuthProvider.secondaryDispatcher).produce {
        delay(5000)
        send(SidewalkResult.Failure())
    }

    // Whichever channel delivers first decides the result. A token after 2 s yields "Bearer
    // <value>", and no reply within 5 s throws ApiException.Timeout.
    return try { select<String> {
        tokenChannel.onReceive {
            // A Failure whose exception is already an ApiException is rethrown as is; any other
            // exception is wrapped in AuthFailed.
            when (it) {
                is SidewalkResult.Success -> "Bearer ${it.value}"
                is SidewalkResult.Failure -> throw when (val e = it.exception) {
                    is ApiException -> e
                    else -> ApiException.AuthFailed { e }
                }
            }
        }
        timeoutChannel.onReceive { throw ApiException.Timeout }
    } } finally {
        // The producer that lost the race is still pending, so both channels are cancelled here,
        // also when the select throws, to stop the leftover request or delay.
        tokenChannel.cancel()
        timeoutChannel.cancel()
    }
}

/**
 * Branches are tried top to bottom, so a throwable matching several types takes the first, and
 * anything unmatched becomes SidewalkSdkError with its own message.
 */
fun Throwable.toSidewalkError(): SidewalkError = when (this) {
    is ConnectorError -> {
        // Only a SidewalkErrors cause gets a specific mapping, and the wrapper's message overrides
        // the cause's.
        val error = cause
        if (error is SidewalkErrors) {
            error.toSidewalkError(message)
        } else SidewalkError.SidewalkSdkError(message)
    }

    /**
     * Convert  [ConnectionException] to SidewalkError
     */
    is ConnectionException -> toSidewalkError(null)

    /**
     * Convert [CoverageException] to SidewalkError
     */
    is CoverageException -> when {
        // Decryption failures and invalid input caused by IllegalArgumentException are resolved
        // before the cause is inspected; every other request error delegates to its cause with
        // detail as the message.
        this is CoverageException.DecryptionFailure -> SidewalkError.DecryptionFailed(detail)
        this is CoverageException.SendFailed && cause is IllegalArgumentException -> SidewalkError.InvalidInput(detail)
        else -> when (val error: Throwable? = cause) {
            is ApiException -> error.toSidewalkError(detail)
            is SidewalkErrors -> error.toSidewalkError(detail)
            is ConnectionException -> error.toSidewalkError(detail)
            else -> SidewalkError.SidewalkSdkError(detail)
        }
    }

    /**
     * Convert  [ApiException] to SidewalkError
     */
    is ApiException -> toSidewalkError(null)

    /**
     * Convert [SidewalkErrors] to SidewalkError
     */
    is SidewalkErrors -> toSidewalkError(message)

    /**
     * Convert [ApiFailure] to SidewalkError, it checks for the cause in the failure.
     */
    is ApiFailure -> when (this) {
        is ApiFailure.UnregisterError, is ApiFailure.UnregisterNoResetError -> (cause as ApiException).toSidewalkError(detail)
        else -> SidewalkError.DeregisterResetFailed(detail)
    }

    /**
     * Convert [MetricsError] to SidewalkError
     */
    is MetricsError -> when (this) {
        is MetricsError.UploadFailed -> SidewalkError.MetricsUploadFailed(errors = listOf(this))
        is MetricsError.ConnectionBusy -> SidewalkError.ConnectionBusy(message)
        else -> SidewalkError.SidewalkSdkError(message)
    }

    /**
     * Convert [CoverageError] to SidewalkError
     */
    is CoverageError -> when (this) {
        // These cases compare against single objects, while only the generic case is matched by
        // type.
        CoverageError.CoverageNotConnectedError -> SidewalkError.DeviceNotRegistered
        CoverageError.CoverageBusyError -> SidewalkError.BluetoothDisconnected
        CoverageError.CoverageReturnedError -> SidewalkError.DeviceReturnedError(message)
        CoverageError.CoverageDeniedError -> SidewalkError.ConnectionBusy(message)
        CoverageError.CoverageInvalidIntervalError -> SidewalkError.InvalidInput(null)
        CoverageError.CoverageNotSupportedError -> SidewalkError.OperationNotSupported
        is CoverageError.CoverageGenericError -> SidewalkError.DeviceReturnedError(message)
    }

    else -> SidewalkError.SidewalkSdkError(message)
}

/**
 * Convert [ConnectionException] to SidewalkError based on the error it wraps
 */
private fun ConnectionException.toSidewalkError(msg: String?): SidewalkError = (msg ?: detail).let {
    // The chosen message is msg if given, else detail, and it is passed down so the cause's own
    // message is used only when both are null.
    when (val error: Throwable? = cause) {
        is ApiException -> error.toSidewalkError(it)
        is SidewalkErrors -> error.toSidewalkError(it)
        else -> SidewalkError.SidewalkSdkError(it)
    }
}

/**
 * Convert [ApiException] to SidewalkError
 */
private fun ApiException.toSidewalkError(msg: String?): SidewalkError = when (this) {
    is ApiException.ServerReported -> (cause as ServerError).toSidewalkError(msg ?: message)
    is ApiException.NetworkError -> SidewalkError.NetworkRequestFailed(msg ?: message)
    is ApiException.EmptyBodyException -> SidewalkError.CloudError(msg ?: message)
    is ApiException.AuthFailed -> SidewalkError.AuthTokenFailed(msg ?: message)
    is ApiException.Timeout -> SidewalkError.AuthTokenTimeout
    is ApiException.Unauthorized -> SidewalkError.AuthTokenInvalid
    is ApiException.HttpException -> SidewalkError.CloudReturnedError(msg ?: message)
}

/**
 * Convert [ServerError] to SidewalkError
 */
private fun ServerError.toSidewalkError(msg: String?): SidewalkError = when (this) {
    is ServerError.NotRecognized -> SidewalkError.DeviceNotRecognized
    is ServerError.Cloud -> SidewalkError.CloudError(msg ?: message)
    is ServerError.CloudFailed -> SidewalkError.CloudError(msg ?: message)
    is ServerError.CloudUnavailable -> SidewalkError.CloudError(msg ?: message)
    is ServerError.Returned,
    is ServerError.Declined,
    is ServerError.Refused -> SidewalkError.DeviceReturnedError(msg ?: message)

    is ServerError.SdkFailed,
    is ServerError.SdkRejected -> SidewalkError.SidewalkSdkError(msg ?: message)

    is ServerError.FatalError -> SidewalkError.DeviceFatalError
    is ServerError.RebootRequired -> SidewalkError.DeviceRebootRequired
    is ServerError.FactoryResetRequired -> SidewalkError.DeviceFactoryResetRequired
    is ServerError.VersionTooOld -> SidewalkError.SdkVersionTooOld
    is ServerError.FirmwareTooOld -> SidewalkError.FirmwareTooOld
    is ServerError.RegisteredToOther -> SidewalkError.DeviceRegisteredToOtherUser
}

/**
 * Convert [SidewalkErrors] to SidewalkError
 */
private fun SidewalkErrors.toSidewalkError(msg: String?): SidewalkError = (msg ?: message).let {
    // The cause is read once into a local so the ScanFailed cast below works on one value.
    val cause = cause
    when {
        this is SidewalkErrors.Disconnected -> SidewalkError.BluetoothDisconnected
        this is SidewalkErrors.DisconnectedAfterWrite -> SidewalkError.AccessoryDisconnectedAfterWrite(it)
        this is SidewalkErrors.BluetoothError -> SidewalkError.DeviceBluetoothError(it)
        this is SidewalkErrors.NotInOobe -> SidewalkError.NotInOobeMode(it)
        // The cause must be a ScanErrorReason, which toAccessoryError guarantees when it builds
        // ScanFailed; any other cause throws ClassCastException.
        this is SidewalkErrors.ScanFailed -> when (val scanError = cause as ScanErrorReason) {
            is ScanErrorReason.PowerOff -> SidewalkError.BluetoothPoweredOff
            is ScanErrorReason.FirmwareTooOld -> SidewalkError.FirmwareTooOld
            else -> SidewalkError.DeviceBluetoothError(it ?: scanError.message)
        }
        else -> SidewalkError.DeviceReturnedError(it)
    }
}

/**
 * An existing ApiException passes through unchanged, so calling this twice gives the same result.
 */
fun toRequestError(e: Throwable): ApiException = when {
    e is ApiException -> e
    e is EOFException -> ApiException.EmptyBodyException { BodyError.Empty }
    // Parse and state errors are treated as a body that could not be read, not as network errors.
    e is JsonParseException || e is IllegalStateException -> ApiException.EmptyBodyException { BodyError.ParseFailed(ParseFailure(e)) }
    else -> ApiException.NetworkError { e }
}

/**
 * A ScanErrorReason becomes the cause of ScanFailed, and any other throwable is treated as a
 * Bluetooth error.
 */
fun Throwable.toAccessoryError(): SidewalkErrors = when (this) {
    is SidewalkErrors -> this
    is ScanErrorReason -> SidewalkErrors.ScanFailed { this }
    else -> SidewalkErrors.BluetoothError { this }
}

fun Context.getAppName(): String {
    return applicationInfo.loadLabel(packageManager).toString()
}

/**
 * Both a missing package and a null versionName fall back to "UnknownVersion".
 */
fun Context.getAppVersion(): String {
    return try {
        val packageInfo = packageManager.getPackageInfo(this.packageName, 0)
        packageInfo.versionName ?: "UnknownVersion"
    } catch (_: NameNotFoundException) {
        "UnknownVersion"
    }
}

/**
 * Copying into a LinkedHashMap keeps iteration order and detaches the result from later changes to
 * the source; an empty map returns the shared empty instance.
 */
fun <K, V> Map<K, V>.unmodifiableCopy(): Map<K, V> {
    return if (this.isEmpty()) emptyMap() else Collections.unmodifiableMap(LinkedHashMap(this))
}

/**
 * The input needs at least ten hex characters, giving five bytes, or substring throws; non-hex
 * pairs throw NumberFormatException. The first byte keeps its low five bits and gets a fixed
 * high-bit pattern ORed in.
 */
fun hexToSmsn(smsn: String): String = smsn.substring(0..9)
    .chunked(2)
    .map { it.uppercase().toInt(16).toByte() }
    .toByteArray()
    .apply { set(0, ((get(0).toInt() and 0x1F) or 0xffffffA0.toInt()).toByte()) }
    .joinToString("", transform = HexFormatter::format)
