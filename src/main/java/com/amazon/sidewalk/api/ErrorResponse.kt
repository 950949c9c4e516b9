/*
 * An open error payload whose command list and error report both default to null.
 */
package com.amazon.sidewalk.api

import androidx.annotation.Keep

@Keep
open class ErrorResponse(
    val haloCommands: List<String>? = null,
    val error: ErrorReport? = null
)
