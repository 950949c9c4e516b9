/*
 * Registers a device by running a fixed chain of suspend steps on a RegistrationRequest and
 * returns the last step's value paired with the endpoint id in use. registerDevice first connects
 * to the device to get the endpoint id, data format and protocol version, while
 * registerDeviceWithFormat takes these from the caller. Both pass them to requestCredentials and
 * always disconnect afterwards. requestCredentials runs its steps strictly in sequence, each
 * feeding the next.
 */
package app.auth

import app.sidewalk.ble.SidewalkDeviceConnector
import cloudapi.SidewalkProxyService
import app.ama.AmaCodec
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.register.DataFormat

/**
 * Executes the device registration flow.
 *
 * Connects to a device, reads its protocol version and runs the registration steps
 * against the proxy service. Returns a Pair of (value produced by the last step, endpoint id).
 * All operations are suspend functions.
 */
class DeviceRegistrar(
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: SidewalkProxyService,
    private val logger: SidewalkLogging,
) {

    val defaultRequestLambda: (suspend (SidewalkDeviceConnector, AmaCodec) -> ByteArray) =
        { transport: SidewalkDeviceConnector, codec: AmaCodec -> transport.connection.receivePacket(codec) }

    /**
     * Connects, performs registration, and disconnects.
     */
    suspend fun registerDevice(
        transport: SidewalkDeviceConnector,
        device: SidewalkDeviceDescriptor,
        requestLambda: (suspend (SidewalkDeviceConnector, AmaCodec) -> ByteArray)
    ): Pair<String, String> {
        try {
            // The beacon data returned by connect provides the starting endpoint id and the fields
            // for the data format.
            val beaconData = transport.connect(device)
            // The data format combines the raw beacon's advertising format version with its
            // counter.
            val dataFormat = DataFormat(beaconData.rawBeacon.advFormatVersion.name, beaconData.rawBeacon.counter)
            // These three calls run in this fixed order after connect and before any registration
            // step.
            transport.enableNotifications()
            val protocolVersion = transport.readProtocolVersion()
            transport.exchangeDeviceInfo()
            return requestCredentials(
                beaconData.endpointId,
                RegistrationRequest(
                    transport,
                    protocolVersion,
                    ringFFSProxyService,
                    authProvider,
                    dataFormat,
                    logger,
                    requestLambda
                )
            )
        } finally {
            // Running disconnect in finally releases the link whether registration returns or
            // throws.
            transport.disconnect()
        }
    }

    /**
     * Performs registration with an already known endpoint id, protocol version and data format,
     * then disconnects.
     */
    suspend fun registerDeviceWithFormat(
        transport: SidewalkDeviceConnector,
        endpointId: String,
        protocolVersion: AmaCodec,
        dataFormat: DataFormat,
        requestLambda: (suspend (SidewalkDeviceConnector, AmaCodec) -> ByteArray)
    ): Pair<String, String> {
        try {
            // No connect call happens here, so the transport must already be connected by the
            // caller.
            return requestCredentials(
                endpointId,
                RegistrationRequest(
                    transport,
                    protocolVersion,
                    ringFFSProxyService,
                    authProvider,
                    dataFormat,
                    logger,
                    requestLambda
                )
            )
        } finally {
            transport.disconnect()
        }
    }

    private suspend fun requestCredentials(
        endpointId: String,
        regRequest: RegistrationRequest
    ): Pair<String, String> {
        val startReply = regRequest.fetchEntries(endpointId, false)
        // processEntries returns a triple: the first two parts feed sendRegistration, and the
        // third may supply a replacement endpoint id.
        val commands = regRequest.processEntries(endpointId, startReply, false, null)
        // A null third part keeps the original endpoint id; otherwise every later step uses the new one.
        val finalEndpointId = commands.third ?: endpointId
        val ffsResult = regRequest.sendRegistration(finalEndpointId, null, commands.first, commands.second, false)
        // The session is stored before fetchSessionMap reads it back, so these two calls cannot be
        // swapped.
        regRequest.storeSession(finalEndpointId, commands.first, ffsResult)
        val state = regRequest.fetchSessionMap(finalEndpointId, commands.first)
        val validated = regRequest.validateSession(finalEndpointId, commands.first, state)
        val selected = regRequest.checkSession(finalEndpointId, commands.first, validated)
        val completed = regRequest.verifySession(finalEndpointId, commands.first, selected)
        val sidewalkId = regRequest.finishRegistration(finalEndpointId, commands.first, completed)
        // The result from finishRegistration comes first in the pair and the effective endpoint id
        // second.
        return Pair(sidewalkId, finalEndpointId)
    }
}
