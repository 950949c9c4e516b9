package errors

/**
 * The connected device cannot be served.
 */
sealed class DeviceException(message: String) : Throwable(message) {
    class ProtocolException(val protocol: String, val counter: Int) : DeviceException("Unsupported protocol $protocol, counter=$counter")
}
