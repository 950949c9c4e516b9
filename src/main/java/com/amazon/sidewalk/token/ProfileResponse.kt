package com.amazon.sidewalk.token

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Profile response containing user account information.
 */
@Keep
class ProfileResponse(
    /** User ID */
    @SerializedName("user_id")
    val userId: String,

    /** User's name */
    val name: String,

    /** User's email address */
    val email: String,

    /** Postal code */
    @SerializedName("postal_code")
    val postalCode: String
)
