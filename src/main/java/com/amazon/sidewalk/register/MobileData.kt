/*
 * Carries a mobile nonce and public key, which the registration body nests as its mobileData
 * object.
 */
package com.amazon.sidewalk.register

import androidx.annotation.Keep

@Keep // Required; class is serialized to JSON via Gson as part of registration request
class MobileData(
    val mobileNonce: String,
    val mobilePublicKey: String
)
