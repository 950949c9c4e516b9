/*
 * Key store failures; the missing device's id is kept and shown in the message.
 */
package errors

/**
 * Key store failures.
 */
sealed class KeyManagerException(message: String) : Throwable(message) {
    class KeyNotFoundException(val deviceId: String) : KeyManagerException("No key stored for device $deviceId")
}
