/*
 * Timeouts of the coverage session, in milliseconds: responseTimeout bounds a read of a device
 * reply, timeout is the delay before the link check after a send.
 */
package app.device

object CoverageAslCodecTimeout {
    const val responseTimeout: Long = 5000L
    const val timeout: Long = 5000L
}
