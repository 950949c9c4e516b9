/*
 * Wraps signing as a suspending function value of connector and AmaCodec request, so it can be
 * passed wherever that function type is expected.
 */
package app.auth

import app.sidewalk.ble.SidewalkDeviceConnector
import app.ama.AmaCodec

/**
 * Suspending function that hands the request to the device connector's
 * manager for signing.
 */
class RequestSigningLambda : suspend (SidewalkDeviceConnector, AmaCodec) -> ByteArray {

    /**
     * Signs the request through the given device connector.
     *
     * @param device Device connector whose manager performs the signing.
     *
     * @param request Request payload to be signed.
     *
     * @return Signed message bytes.
     */
    override suspend operator fun invoke(
        device: SidewalkDeviceConnector,
        request: AmaCodec
    ): ByteArray {
        // Suspends until bleManager.sign returns; any exception it throws reaches the caller
        // unchanged.
        return device.bleManager.sign(request)
    }
}
