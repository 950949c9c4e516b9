/*
 * Public entry point that creates one SidewalkImpl bound to the production network environment and
 * forwards every operation to it. Scanning and registration return flows. Connecting,
 * deregistering and cache clearing are suspend calls returning results. The logger is not per
 * instance: it lives on SidewalkImpl, so all Sidewalk objects share it.
 */
package com.amazon.sidewalk

import android.content.Context
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow

public class Sidewalk(
    context: Context,
    authProvider: SidewalkAuthProvider,
    deregisterStrategy: DeregisterStrategy = DeregisterStrategy.DEFAULT
) {
    public companion object {
        /**
         * Reading or assigning this goes straight to SidewalkImpl.logger, so a value set here
         * reaches every Sidewalk instance, including ones created earlier.
         */
        public var logger: SidewalkLogging?
            get() = SidewalkImpl.logger
            set(value) {
                SidewalkImpl.logger = value
            }
    }

    /**
     * The environment is always NetworkEnvironment.Prod and callers cannot change it; only
     * deregisterStrategy is passed through, defaulting to DEFAULT.
     */
    private val impl: SidewalkImpl =
        SidewalkImpl(context, authProvider, NetworkEnvironment.Prod, deregisterStrategy)

    public fun scan(): Flow<SidewalkResult<SidewalkDevice>> = impl.scan()

    public suspend fun secureConnect(descriptor: SidewalkDeviceDescriptor): SidewalkResult<SidewalkConnection> = impl.secureConnect(descriptor)

    public fun register(descriptor: SidewalkDeviceDescriptor): Flow<RegisterResult> =
        impl.register(descriptor)

    public fun register(sidewalkConnection: SidewalkConnection): Flow<RegisterResult> =
        impl.register(sidewalkConnection)

    public suspend fun remoteCertificateProvisioningAuthenticate(request: CertificateSigningRequest): AuthenticateRemoteDeviceResult =
        impl.remoteCertificateProvisioningAuthenticate(request)

    public suspend fun deregister(sidewalkId: String, factoryReset: Boolean): SidewalkResult<Unit> =
        if (factoryReset) {
            impl.deregisterAndReset(sidewalkId)
        } else {
            impl.deregister(sidewalkId)
        }

    public suspend fun clearAccountCache(): SidewalkResult<Unit> = impl.clearAccountCache()
}
