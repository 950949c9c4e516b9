/*
 * Declares the Retrofit endpoints for a cloud service: syncing publish data, fetching gateway and
 * end-node time, forwarding uplinks, and managing packet-log coverage sessions. A factory builds
 * the client. Callers create the service with createService and pass their own header map on each
 * call. Each Response then goes to unwrapBody, or to extractHeaders for Void replies. A non-2xx
 * status becomes an ApiException, so callers get either the headers and body or a thrown error.
 */
package cloudapi

import android.content.Context
import app.device.SidewalkAuth
import app.error.ApiException
import app.error.HttpFailure
import errors.BodyError
import com.amazon.sidewalk.authmaterials.AuthMaterialsResponse
import com.amazon.sidewalk.coverage.CoverageLogObj
import com.amazon.sidewalk.coverage.CoverageResultObj
import com.amazon.sidewalk.coverage.CoverageSessionObj
import com.amazon.sidewalk.timesync.CloudTimeSyncResponse
import com.amazon.sidewalk.uplink.UplinkResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

interface HaloService {

    @POST("/api/v1/halo/datapublish/mobile/sync")
    suspend fun syncPublishData(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<AuthMaterialsResponse>

    @POST("/api/v1/halo/datapublish/mobile/gateway/get-time")
    suspend fun gatewayTime(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<CloudTimeSyncResponse>

    @POST("/api/v1/halo/datapublish/mobile/end-node/get-time")
    suspend fun endNodeTime(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<CloudTimeSyncResponse>

    @POST("/api/v1/halo/datapublish/mobile/end-node/uplink")
    suspend fun uplink(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<UplinkResponse>

    /**
     * Starts a packet-log session for txId. The CoverageSessionObj it returns is the body that
     * stopPktLogs later expects for the same txId.
     */
    @POST("/api/v1/halo/sniffer/device/{txId}/start-pktlogs")
    suspend fun startPktLogs(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String
    ): Response<CoverageSessionObj>

    /**
     * A Response<Void> never carries a body, so its response should go to extractHeaders;
     * unwrapBody would always throw EmptyBodyException on it.
     */
    @POST("/api/v1/halo/sniffer/device/{txId}/stop-pktlogs")
    suspend fun stopPktLogs(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body session: CoverageSessionObj
    ): Response<Void>

    @POST("/api/v1/halo/sniffer/device/{txId}/pktlog")
    suspend fun uploadPktLog(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body log: CoverageLogObj
    ): Response<Void>

    @POST("/api/v1/halo/sniffer/device/{txId}/results")
    suspend fun uploadCoverageResults(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body coverageResult: CoverageResultObj
    ): Response<Void>

    companion object HaloServiceFactory {

        // Lenient parsing lets the Retrofit converter that shares this instance accept loosely
        // formed JSON instead of failing.
        val gson: Gson = GsonBuilder().setLenient().create()

        fun createService(context: Context, baseUrl: String): HaloService =
            createService(context, baseUrl, HaloService::class.java)

        /** Builds the given Retrofit interface on the SDK's HTTPS client (the proxy service's too). */
        fun <S> createService(context: Context, baseUrl: String, service: Class<S>): S {
            // Connections are limited to the MODERN_TLS spec, and every request passes through an
            // interceptor given the app name and version read from the context.
            val okHttpBuilder = OkHttpClient.Builder()
                .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                .addInterceptor(UserAgentInterceptor(
                    appName = SidewalkAuth.getAppName(context),
                    appVersion = SidewalkAuth.getAppVersion(context)
                ))

            val okHttpClient = okHttpBuilder.build()

            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(service)
        }


        // The status is checked first through extractHeaders, so a failed call throws its HTTP
        // error before a null body is reported as BodyError.Empty.
        fun <T> unwrapBody(response: Response<T>): Pair<Headers, T> {
            val headers = extractHeaders(response)
            val body = response.body() ?: throw ApiException.EmptyBodyException { BodyError.Empty }
            return headers to body
        }

        fun <T> extractHeaders(response: Response<T>): Headers {
            return response.run {
                val code = this.code()
                if (!this.isSuccessful) {
                    // A 401 maps to the single Unauthorized object, so callers can tell it apart
                    // from every other failing status code.
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw ApiException.Unauthorized
                    } else {
                        // Joins the status message and the error body, then trims the result. For
                        // example, a 404 with message "Not Found" and no error body gives "Not
                        // Found", not "Not Found ".
                        throw ApiException.HttpException { HttpFailure(code = code, message = (this.message() + " " + (this.errorBody()?.string() ?: "")).trim()) }
                    }
                }
                this.headers()
            }
        }
    }
}
