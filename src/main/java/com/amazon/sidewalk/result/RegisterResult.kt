/*
 * Outcome of a registration: the registered device id and the account it belongs to, or the error.
 */
package com.amazon.sidewalk.result

import com.amazon.sidewalk.errors.SidewalkError

public sealed class RegisterResult {
    public data class Success(val deviceId: String, val account: String) : RegisterResult()

    public data class Failure(val error: SidewalkError) : RegisterResult()
}
