package com.amazon.sidewalk.result

/**
 * Encapsulates a result from a Sidewalk API call.
 * SidewalkResults are either a successful [Success] containing the result or a [Failure] containing
 * an optional exception.
 */
sealed class SidewalkResult<out T> {
    /**
     * A successful result which encapsulates the requested value.
     * @property value The value requested from the Sidewalk API call.
     */
    class Success<out T>(val value: T) : SidewalkResult<T>()

    /**
     * An unsuccessful result which encapsulates a [Throwable], if available.
     * @property exception The exception instance if the result was a failure. null if not available.
     */
    class Failure(val exception: Throwable? = null) : SidewalkResult<Nothing>()
}
