package app.errors

/**
 * The BLE link is in a state that does not allow the requested operation.
 */
open class StateError(message: String, cause: Throwable? = null) : Throwable(message, cause)
