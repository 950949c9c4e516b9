/*
 * Defines one error type per failed step of connecting to a device. Each subclass fixes the
 * message for its step and passes its cause to DeferredCauseError as a function, not as a ready
 * value.
 */
package app.errors

import errors.DeferredCauseError

/**
 * A failed step of connecting to a device; the cause is a toAccessoryError result or the raw error.
 */
sealed class ConnectorError(step: String, causeOf: () -> Throwable?) : DeferredCauseError(step, causeOf) {
    class ConnectFailure(causeOf: () -> Throwable?) : ConnectorError("Connect to the device failed", causeOf)
    class EnableNotificationFailure(causeOf: () -> Throwable?) : ConnectorError("Enable notifications failed", causeOf)
    /**
     * StateFailure and RawFailure both belong to the protocol-version read; StateFailure is the
     * one whose message says the link was in a bad state.
     */
    class StateFailure(causeOf: () -> Throwable?) : ConnectorError("Read protocol version failed in a bad state", causeOf)
    class RawFailure(causeOf: () -> Throwable?) : ConnectorError("Read protocol version failed", causeOf)
    class WriteDeviceInfoFailure(causeOf: () -> Throwable?) : ConnectorError("Write device information failed", causeOf)
    class WriteFeaturesFailure(causeOf: () -> Throwable?) : ConnectorError("Write device features failed", causeOf)
    class ReadDeviceInfoFailure(causeOf: () -> Throwable?) : ConnectorError("Read device information failed", causeOf)
    class ReadFeaturesFailure(causeOf: () -> Throwable?) : ConnectorError("Read device features failed", causeOf)
}
