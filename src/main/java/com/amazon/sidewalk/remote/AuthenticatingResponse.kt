/*
 * Authentication reply carrying two certificates, a signature, a transaction ID and a request
 * hash; Gson maps the JSON key transactionID to transactionId, and any error is passed to
 * ErrorResponse.
 */
package com.amazon.sidewalk.remote

import androidx.annotation.Keep
import com.amazon.sidewalk.api.ErrorReport
import com.amazon.sidewalk.api.ErrorResponse
import com.google.gson.annotations.SerializedName

@Keep
class AuthenticatingResponse(
    val ed25519Cert: String,
    val p256r1Cert: String,
    val signature: String,
    @SerializedName(value = "transactionID") val transactionId: String,
    val requestHash: String,
    error: ErrorReport? = null
): ErrorResponse(error = error)
