/*
 * Registration reply holding the assigned sidewalkId, smsn and applicationDeviceId, each null when
 * absent; haloCommands and error go to ErrorResponse.
 */
package com.amazon.sidewalk.register

import androidx.annotation.Keep
import com.amazon.sidewalk.api.ErrorReport
import com.amazon.sidewalk.api.ErrorResponse

@Keep
class RegisterResponse(
    val sidewalkId: String? = null,
    val smsn: String? = null,
    haloCommands: List<String>? = null,
    val applicationDeviceId: String? = null,
    error: ErrorReport? = null
): ErrorResponse(haloCommands, error)
