/*
 * Wraps one session identifier, kept from renaming by Keep.
 */
package com.amazon.sidewalk.coverage

import androidx.annotation.Keep

@Keep
class CoverageSessionObj(
    val sessionId: String,
)
