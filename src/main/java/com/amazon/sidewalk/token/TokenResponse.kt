package com.amazon.sidewalk.token

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Token response
 *
 * Keys:
 * - access_token → access token
 * - refresh_token → refresh token
 * - token_type → token type
 * - expires_in → token lifetime
 */
@Keep
class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("refresh_token")
    val refreshToken: String,

    @SerializedName("token_type")
    val tokenType: String,

    @SerializedName("expires_in")
    val expiresIn: Int
)
