package com.amazon.sidewalk.token

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Token info response
 */
@Keep
class TokenInfoResponse(
    val iss: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("app_id")
    val appId: String,
    val exp: Int,
    val iat: Long
)
