/*
 * Declares two GET calls, token info and user profile. Each takes the raw Authorization header
 * value and returns a Response. A helper then checks that response and returns its headers paired
 * with its body.
 */
package cloudapi

import app.error.ApiException
import app.error.HttpFailure
import errors.BodyError
import com.amazon.sidewalk.token.ProfileResponse
import com.amazon.sidewalk.token.TokenInfoResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import okhttp3.Headers
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface TokenService {

    @GET("/auth/o2/tokeninfo")
    suspend fun fetchTokenInfo(@Header("Authorization") accessToken: String): Response<TokenInfoResponse>

    @GET("/user/profile")
    suspend fun fetchProfile(@Header("Authorization") accessToken: String): Response<ProfileResponse>

    companion object TokenServiceFactory {
        val gson: Gson = GsonBuilder().setLenient().create()

        // Follows the same rules as HaloService's unwrapBody and extractHeaders combined. A 401
        // throws Unauthorized. Any other failure throws HttpException with the trimmed message and
        // error body. A successful reply with a null body throws EmptyBodyException.
        fun <T> unwrapBody(response: Response<T>): Pair<Headers, T> {
            return response.run {
                val code = this.code()
                if (!this.isSuccessful) {
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw ApiException.Unauthorized
                    } else {
                        throw ApiException.HttpException { HttpFailure(code = code, message = (this.message() + " " + (this.errorBody()?.string() ?: "")).trim()) }
                    }
                }
                val headers = this.headers()
                val body = this.body() ?: throw ApiException.EmptyBodyException { BodyError.Empty }
                headers to body
            }
        }
    }
}
