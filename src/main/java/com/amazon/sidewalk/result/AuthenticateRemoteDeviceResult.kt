/*
 * Outcome of remote-certificate authentication: the certificates, signature, transaction id and
 * request hash the cloud returned, or the error.
 */
package com.amazon.sidewalk.result

import com.amazon.sidewalk.errors.SidewalkError

public sealed class AuthenticateRemoteDeviceResult {
    public data class Success(
        val ed25519Cert: String,
        val p256r1Cert: String,
        val signature: String,
        val transactionId: String,
        val requestHash: String,
    ) : AuthenticateRemoteDeviceResult()

    public data class Failure(val error: SidewalkError) : AuthenticateRemoteDeviceResult()
}
