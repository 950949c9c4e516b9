/*
 * Stand-in for the app's sign-in (an app hands the SDK a SidewalkAuthProvider): returns a fixed-format
 * token for the account it names, or a failure.
 */
package standin

import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.result.SidewalkResult

class SignInStandIn(private val token: String? = "account-token") : SidewalkAuthProvider {
    override suspend fun getToken(): SidewalkResult<String> =
        token?.let { SidewalkResult.Success(it) } ?: SidewalkResult.Failure(IllegalStateException("signed out"))
}
