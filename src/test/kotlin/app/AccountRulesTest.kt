/*
 * Robolectric tests for the account rules. They cover how request headers and JSON bodies are
 * built, how cloud replies, server errors and request failures become SidewalkError values, and
 * how long a factory-reset deregistration waits for a device that never returns in reset mode. The
 * last test runs against device and cloud doubles.
 */
package app

import app.auth.AuthRequest
import app.device.toRequestError
import app.device.toSidewalkError
import app.error.ApiException
import cloudapi.SidewalkProxyService
import cloudapi.TokenService
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.Sidewalk
import com.amazon.sidewalk.api.ErrorReport
import com.amazon.sidewalk.awaitMain
import com.amazon.sidewalk.result.SidewalkResult
import com.amazon.sidewalk.api.ErrorResponse
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.register.RegisterRequest
import com.google.gson.JsonParseException
import errors.ApiFailure
import errors.ServerError
import java.io.EOFException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import standin.CloudStandIn
import standin.DeviceStandIn
import standin.SignInStandIn
import standin.account

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    /**
     * Fails the test if the block returns normally. Its own AssertionError is rethrown rather than
     * mapped; any other throwable is turned into a SidewalkError.
     */
    private fun failureOf(block: () -> Unit): SidewalkError =
        try { block(); throw AssertionError("no error") } catch (e: AssertionError) { throw e } catch (e: Throwable) { e.toSidewalkError() }

    @Test fun requestsCarryTheTokenAndOnlyTheFieldsThatAreSet() {
        val auth = AuthRequest("Bearer t", "EP-1", deviceResetRequired = true, isCommandRequired = false)
        assertEquals(mapOf("Content-Type" to "application/json", "X-Amz-Access-Token" to "Bearer t"), auth.buildHeaders())
        // The expected JSON is compared as a string, so field order and the absence of unset
        // fields both matter.
        assertEquals("""{"endpointId":"EP-1","deviceResetRequired":true,"isCommandRequired":false}""", auth.toJsonBody().toString())

        val (plainHeaders, plainBody) = RegisterRequest("Bearer t", "EP-1")
        // The session header is added only when a sessionId is given.
        assertFalse("X-Amz-Halo-Provisioning-Session-Id" in plainHeaders)
        assertEquals("""{"endpointId":"EP-1"}""", plainBody.toString())
        val (headers, body) = RegisterRequest("Bearer t", "EP-1", sessionId = "S-1", haloCommandMap = mapOf("c1" to "r1"),
            haloCommands = listOf("c2"), action = "finish")
        assertEquals("S-1", headers["X-Amz-Halo-Provisioning-Session-Id"])
        assertEquals("""{"endpointId":"EP-1","haloCommandMap":{"c1":"r1"},"haloCommands":["c2"],"action":"finish"}""", body.toString())
    }

    /**
     * Traces each reply through parseResponse: a 401 becomes Unauthorized and then
     * AuthTokenInvalid, a 503 becomes CloudReturnedError, a null body becomes CloudError, and an
     * error in the body becomes DeviceReturnedError.
     */
    @Test fun cloudRepliesMapToSidewalkErrors() {
        assertEquals(SidewalkError.AuthTokenInvalid,
            failureOf { SidewalkProxyService.parseResponse(Response.error<ErrorResponse>(401, "".toResponseBody())) })
        assertEquals(SidewalkError.AuthTokenInvalid,
            failureOf { TokenService.unwrapBody(Response.error<ErrorResponse>(401, "".toResponseBody())) })
        assertTrue(failureOf { SidewalkProxyService.parseResponse(Response.error<ErrorResponse>(503, "busy".toResponseBody())) }
            is SidewalkError.CloudReturnedError)
        assertTrue(failureOf { SidewalkProxyService.parseResponse(Response.success<ErrorResponse>(null)) } is SidewalkError.CloudError)
        assertTrue(failureOf { SidewalkProxyService.parseResponse(Response.success(ErrorResponse(error = ErrorReport("E1", "no")))) }
            is SidewalkError.DeviceReturnedError)
        // A body without an error passes unchanged as the pair's second element.
        val ok = ErrorResponse(haloCommands = listOf("AA"))
        assertEquals(ok, SidewalkProxyService.parseResponse(Response.success(ok)).second)
    }

    @Test fun serverErrorCodesMapToTheirSidewalkErrors() {
        val expected = mapOf(
            ServerError.NotRecognized to SidewalkError.DeviceNotRecognized::class,
            ServerError.CloudUnavailable to SidewalkError.CloudError::class,
            ServerError.Declined("d") to SidewalkError.DeviceReturnedError::class,
            ServerError.SdkRejected("r") to SidewalkError.SidewalkSdkError::class,
            ServerError.FatalError to SidewalkError.DeviceFatalError::class,
            ServerError.RebootRequired to SidewalkError.DeviceRebootRequired::class,
            ServerError.FactoryResetRequired to SidewalkError.DeviceFactoryResetRequired::class,
            ServerError.VersionTooOld to SidewalkError.SdkVersionTooOld::class,
            ServerError.FirmwareTooOld to SidewalkError.FirmwareTooOld::class,
            ServerError.RegisteredToOther to SidewalkError.DeviceRegisteredToOtherUser::class,
        )
        // Compares classes, not instances, because the class cases are built fresh in the table.
        expected.forEach { (server, sdk) -> assertEquals(sdk, ApiException.ServerReported { server }.toSidewalkError()::class) }
    }

    @Test fun requestFailuresAreClassifiedBeforeMapping() {
        // EOFException is an IOException, yet it maps to CloudError, not NetworkRequestFailed, so
        // the classification tells it apart from its superclass.
        assertTrue(toRequestError(EOFException()).toSidewalkError() is SidewalkError.CloudError)
        assertTrue(toRequestError(JsonParseException("bad")).toSidewalkError() is SidewalkError.CloudError)
        assertTrue(toRequestError(IOException("down")).toSidewalkError() is SidewalkError.NetworkRequestFailed)
        // An ApiException is returned as it is.
        assertEquals(ApiException.Timeout, toRequestError(ApiException.Timeout))
        // an unregister failure maps by its cause; a failed reset step becomes DeregisterResetFailed
        assertEquals(SidewalkError.AuthTokenInvalid, ApiFailure.UnregisterError { ApiException.Unauthorized }.toSidewalkError())
        assertTrue(ApiFailure.ResetWriteError { IOException() }.toSidewalkError() is SidewalkError.DeregisterResetFailed)
    }

    /**
     * The strategy asks for 1000 ms, below the 3 s floor, so the wait must still last about 3
     * seconds.
     */
    @Test fun resetWaitsAtLeastThreeSecondsForTheResetBeacon() {
        val context = RuntimeEnvironment.getApplication()
        val cloud = CloudStandIn.start()
        try {
            val known = cloud.addDevice()
            cloud.account.register(known.endpointId)
            val device = DeviceStandIn(context).apply { powerOn(); txId = known.currentTxId() }
            // the device answers RESET but never comes back in reset mode
            device.commandHandler = { if (it[0].toInt() == 0x12) device.notify(byteArrayOf(0)) else device.answerCommand(it) }
            val scanner = shadowOf(device.adapter.bluetoothLeScanner)
            val job = CoroutineScope(Dispatchers.IO).async {
                Sidewalk(context, SignInStandIn(), DeregisterStrategy { 1000 }).deregister(known.endpointId, factoryReset = true)
            }
            // Waits for deregistration to start scanning, then advertises the known txId so the
            // device can be found and connected.
            awaitMain { scanner.scanCallbacks.isNotEmpty() }
            device.advertise(device.advertisement(known.currentTxId(), frameIndicator = 0))
            // Once the RESET command is sent and a new scan is running, the wait for the
            // reset-mode beacon has begun, so timing starts here.
            awaitMain(30_000) { device.commands.any { it[0].toInt() == 0x12 } && scanner.scanCallbacks.isNotEmpty() }
            val start = System.currentTimeMillis()
            awaitMain(30_000) { job.isCompleted }
            // The clock starts only after the condition is observed, which is after the wait
            // began, so the bound sits a little under 3000 ms.
            assertTrue(System.currentTimeMillis() - start >= 2_800)
            // The device never comes back in reset mode, so the reset step fails with
            // DeregisterResetFailed.
            assertTrue(job.getCompleted().let { it is SidewalkResult.Failure && it.exception is SidewalkError.DeregisterResetFailed })
        } finally { cloud.stop() }
    }
}
