/*
 * Retrofit endpoints of the provisioning proxy: registration steps, edge-device unregistration,
 * the secure-connect challenge and remote-certificate authentication. All take the caller's
 * header map and a JSON body. The companion builds the client through HaloService, checks each
 * Response the way HaloService does, and also turns an error the server reports in a 2xx body
 * into an ApiException.
 */
package cloudapi

import android.content.Context
import app.error.ApiException
import com.amazon.sidewalk.api.ErrorResponse
import com.amazon.sidewalk.register.RegisterResponse
import com.amazon.sidewalk.remote.AuthenticatingResponse
import com.google.gson.JsonObject
import errors.ServerError
import okhttp3.Headers
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface SidewalkProxyService {

    /** One endpoint for every registration step; the body's action names the step. */
    @POST("api/v1/provisioning/register")
    suspend fun registerEdgeDevice(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("api/v1/provisioning/unregister")
    suspend fun unregisterEdgeDevice(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<ErrorResponse>

    @POST("api/v1/provisioning/challenge")
    suspend fun requestChallenge(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("api/v1/provisioning/challenge/verify")
    suspend fun verifyChallenge(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<ErrorResponse>

    @POST("api/v1/provisioning/remote-device/authenticate")
    suspend fun authenticateRemoteDevice(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<AuthenticatingResponse>

    companion object SidewalkProxyServiceFactory {
        fun createService(context: Context, baseUrl: String): SidewalkProxyService =
            HaloService.createService(context, baseUrl, SidewalkProxyService::class.java)

        /**
         * A 401 throws Unauthorized, any other failure HttpException, a null body
         * EmptyBodyException, and a body carrying an error ServerReported.
         */
        fun <T> parseResponse(response: Response<T>): Pair<Headers, T> =
            HaloService.unwrapBody(response).also { (_, body) ->
                (body as? ErrorResponse)?.error?.let { report ->
                    throw ApiException.ServerReported { ServerError.Returned(report.toString()) }
                }
            }
    }
}
