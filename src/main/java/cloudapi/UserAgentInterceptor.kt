package cloudapi

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the User-Agent header to "appName/appVersion". Header values must be ASCII, so any other
 * character is replaced by '_'.
 */
class UserAgentInterceptor(appName: String, appVersion: String) : Interceptor {
    private val userAgent = "$appName/$appVersion".map { if (it in ' '..'~') it else '_' }.joinToString("")

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
}
