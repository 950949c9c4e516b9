/*
 * Decides how long a factory-reset deregistration waits for the device to advertise in reset mode.
 * The value is read at each call; the deregistrar clamps it to 3..60 seconds.
 */
package com.amazon.sidewalk

public fun interface DeregisterStrategy {
    public fun resetTimeoutMillis(): Int

    public companion object {
        public const val DEFAULT_RESET_TIMEOUT_MILLIS: Int = 30_000

        public val DEFAULT: DeregisterStrategy = DeregisterStrategy { DEFAULT_RESET_TIMEOUT_MILLIS }
    }
}
