/*
 * The error a cloud reply may carry in its body: a code and a message, each null when absent.
 */
package com.amazon.sidewalk.api

import androidx.annotation.Keep

@Keep
class ErrorReport(
    val code: String? = null,
    val message: String? = null
) {
    override fun toString(): String = listOfNotNull(code, message).joinToString(": ")
}
