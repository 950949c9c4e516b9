/*
 * Wraps device scanning, secure connection, registration, remote certificate authentication,
 * deregistration and cache clearing behind one class whose public methods never throw. Every call
 * catches any Throwable, maps it with toSidewalkError, logs it at ERROR and returns or emits a
 * failure value; scan is the exception and drops errors it cannot map. Heavier collaborators
 * (registrar, Retrofit client, key manager, deregistrar) are built lazily on first use. Per-call
 * helpers such as the accessory scanner and codecs are default parameters, so each call gets fresh
 * ones unless the caller passes its own.
 */
package com.amazon.sidewalk

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import app.auth.EdgeDeviceUnregistrar
import app.auth.DeviceRegistrar
import app.sidewalk.ble.SidewalkDeviceConnector
import buffer.PayloadPool
import cloudapi.HaloService
import cloudapi.TokenService
import cloudapi.SidewalkProxyService
import com.amazon.sidewalk.SidewalkLogLevel.ERROR
import com.amazon.sidewalk.SidewalkLogLevel.INFO
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.SidewalkResult
import com.amazon.sidewalk.result.SidewalkResult.Failure
import com.amazon.sidewalk.result.SidewalkResult.Success
import app.coverage.SidewalkConnector
import app.device.AslSequenceNumber
import app.device.CounterState
import app.device.toSidewalkError
import app.device.fetchBearerToken
import app.device.hexToSmsn
import keys.AccountStore
import keys.KeyManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import app.protocol.DeviceScanner
import app.protocol.PeripheralDevice
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.error.ScanErrorReason
import app.sort.FlexCodec
import app.sort.LoggingSorter
import app.storage.SidewalkAuthRepository
import timesync.ChannelSettings
import app.triple.AslCodec
import app.triple.AslFramer

/**
 * Kotlin evaluates constructor defaults in order, so later defaults reuse earlier ones: the auth
 * repository takes haloService and internalLogger, and the device scanner takes that repository.
 * Overriding haloService therefore also changes the repository's default. aslSequenceNumber lives
 * as long as the instance and is shared by every secureConnect call, unlike the per-call flex and
 * time-sync counters.
 */
class SidewalkImpl(
    private val context: Context,
    private val authProvider: SidewalkAuthProvider,
    private val environment: NetworkEnvironment,
    private val deregisterStrategy: DeregisterStrategy,
    private val internalLogger: SidewalkLogging = SidewalkLogging(SidewalkImpl.Companion::defaultLogging),
    private val ringFFSProxyService: SidewalkProxyService =
        SidewalkProxyService.createService(context.applicationContext, environment.ringFFSProxyUrl()),
    private val haloService: HaloService =
        HaloService.createService(context.applicationContext, environment.haloUrl()),
    private val authMaterialsSyncer: SidewalkAuthRepository =
        SidewalkAuthRepository(
            context = context.applicationContext,
            service = haloService,
            authProvider = authProvider,
            logger = internalLogger,
        ),
    private val peripheralScanner: DeviceScanner =
        DeviceScanner(context.applicationContext, authMaterialsSyncer, logger = internalLogger),
    private val aslSequenceNumber: AslSequenceNumber = AslSequenceNumber(AslSequenceNumber.defaultRange()),
) {
    init {
        // Goes through internalLogger, so with the default logger it reaches Logcat and also the
        // companion logger if one is set.
        internalLogger.log(INFO, "Sidewalk Mobile SDK version=${BuildConfig.VERSION_NAME}")
    }
    
    /**
     * Only touched when a register overload runs without an explicit registrar, since defaults are
     * evaluated only for omitted arguments.
     */
    private val registrar by lazy {
        DeviceRegistrar(authProvider, ringFFSProxyService, internalLogger)
    }
    
    private val tokenService: TokenService by lazy {
        // Restricting the client to MODERN_TLS means cleartext and older TLS connection specs are
        // never negotiated.
        val client = OkHttpClient.Builder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
        Retrofit.Builder()
            .baseUrl(cloudUrlOverride()?.let { "$it/" } ?: "https://api.amazon.com/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(TokenService.gson))
            .build()
            .create(TokenService::class.java)
    }
    
    /**
     * First access also builds tokenService, so the Retrofit client is created only once something
     * needs the key manager.
     */
    private val keyManager: KeyManager by lazy {
        KeyManager(context.applicationContext, tokenService, authProvider, internalLogger)
    }
    
    /**
     * Reading this builds keyManager and thus the Retrofit client as well; deregister and
     * deregisterAndReset always use this property and take no override.
     */
    private val deregistrar by lazy {
        EdgeDeviceUnregistrar(authProvider, ringFFSProxyService, internalLogger, keyManager, authMaterialsSyncer)
    }
    
    /**
     * Scans for nearby Sidewalk devices. Known scanner errors are emitted as [SidewalkResult.Failure];
     * any other error ends the flow without a result.
     */
    fun scan(): Flow<SidewalkResult<SidewalkDevice>> =
        peripheralScanner.scanDevices("", "", "", false)
            .map<PeripheralDevice, SidewalkResult<SidewalkDevice>> { result ->
                SidewalkResult.Success(result.toSidewalkDevice())
            }
            .catch { exception ->
                internalLogger.log(INFO, "Scan failed, error=$exception")
                // The when yields an error or null, so only these four scanner reasons become a
                // Failure; any other exception is logged and then swallowed, and the flow
                // completes normally.
                when (exception) {
                    is ScanErrorReason.PowerOff -> SidewalkError.BluetoothPoweredOff
                    is ScanErrorReason.GpsDisabled -> SidewalkError.GpsDisabled
                    is ScanErrorReason.NetworkDisabled -> SidewalkError.NetworkLocationDisabled
                    is ScanErrorReason.PermissionDenied -> SidewalkError.FineLocationPermissionDenied
                    else -> null
                }?.let { error ->
                    emit(SidewalkResult.Failure(error))
                }
                return@catch
            }
    
    suspend fun secureConnect(
        descriptor: SidewalkDeviceDescriptor,
        keyManager: KeyManager = this.keyManager,
        secureConnector: SidewalkConnector =
            SidewalkConnector(
                context.applicationContext,
                authProvider,
                ringFFSProxyService,
                haloService,
                authMaterialsSyncer,
                keyManager,
                internalLogger,
            ),
        deviceConnector: SidewalkDeviceConnector =
            SidewalkDeviceConnector(context.applicationContext, peripheralScanner, internalLogger),
        flexCodec: FlexCodec =
            FlexCodec(
                context.applicationContext,
                authMaterialsSyncer,
                internalLogger,
                PayloadPool(32),
                AslSequenceNumber(AslSequenceNumber.flexRange, null),
                LoggingSorter(internalLogger),
                CounterState(Int.MAX_VALUE),
            ),
        aslCodec: AslCodec = AslCodec(internalLogger, aslSequenceNumber, AslFramer()),
        timeSyncer: ChannelSettings =
            ChannelSettings(
                context.applicationContext,
                haloService,
                authProvider,
                deviceConnector,
                internalLogger,
                flexCodec,
                aslCodec,
                AslSequenceNumber.timeSyncRange.let { range -> AslSequenceNumber(range, range.first) },
            ),
    ): SidewalkResult<SidewalkConnection> =
        if (!descriptor.isEmpty()) {
            // All defaults above were already built when this runs, even for an empty descriptor.
            // aslCodec uses the class-wide aslSequenceNumber, flexCodec gets its own counter over
            // flexRange, and timeSyncer's counter starts at the first value of timeSyncRange.
            // secureConnector's default receives the keyManager parameter, not necessarily
            // this.keyManager.
            try {
                Success(secureConnector.connect(deviceConnector, descriptor, flexCodec, aslCodec, timeSyncer))
            } catch (exception: Throwable) {
                // Disconnecting before mapping the error ensures a failed attempt does not leave
                // the deviceConnector connected.
                deviceConnector.disconnect()
                val error = exception.toSidewalkError()
                internalLogger.log(ERROR, "secureConnect() failed, error=$error")
                Failure(error)
            }
        } else {
            // No collaborator method is called for an empty descriptor; the failure is returned
            // immediately.
            Failure(SidewalkError.EmptyDeviceDescriptor)
        }
    
    fun register(
        descriptor: SidewalkDeviceDescriptor,
        deviceConnector: SidewalkDeviceConnector =
            SidewalkDeviceConnector(context, peripheralScanner, internalLogger),
        deregistrar: EdgeDeviceUnregistrar = this.deregistrar,
        registrar: DeviceRegistrar = this.registrar,
        keyManager: KeyManager = this.keyManager,
    ): Flow<RegisterResult> =
        if (!descriptor.isEmpty()) {
            // The flow is cold: nothing touches the device until it is collected, and each
            // collection repeats the device lookup and registration.
            flow<RegisterResult> {
                val peripheral = deviceConnector.findDevice(descriptor)
                // If the found peripheral is in out-of-box mode, the caller's descriptor is
                // registered directly. Otherwise the device is first reset and unregistered by its
                // sidewalkId within the strategy's timeout, then registered under a descriptor
                // rebuilt from the peripheral smsn.
                val (deviceId, account) = if (peripheral.rawBeacon.isOobe()) {
                    registrar.registerDevice(deviceConnector, descriptor, registrar.defaultRequestLambda)
                } else {
                    val sidewalkId = peripheral.endpointId
                    deregistrar.resetAndUnregister(deviceConnector, sidewalkId, deregisterStrategy.resetTimeoutMillis())
                    registrar.registerDevice(
                        deviceConnector,
                        SidewalkDeviceDescriptor.create(endpointIdFilter = hexToSmsn(peripheral.smsn)),
                        registrar.defaultRequestLambda,
                    )
                }
                // a failure to store the account does not fail the registration
                runCatching { keyManager.storeAccount(account) }
                // Success is emitted last, after the account store attempt, so a collector sees
                // exactly one result per collection.
                emit(RegisterResult.Success(deviceId, account))
            }.catch { exception ->
                val error = exception.toSidewalkError()
                internalLogger.log(ERROR, "register(SidewalkDeviceDescriptor) failed, error=$error")
                // catch only covers the upstream flow block; an exception thrown by the collector
                // itself is not turned into a Failure here.
                emit(RegisterResult.Failure(error))
            }
        } else {
            flowOf(RegisterResult.Failure(SidewalkError.EmptyDeviceDescriptor))
        }
    
    fun register(
        sidewalkConnection: SidewalkConnection,
        deregistrar: EdgeDeviceUnregistrar = this.deregistrar,
        registrar: DeviceRegistrar = this.registrar,
    ): Flow<RegisterResult> =
        flow<RegisterResult> {
            // A connection that is not a SidewalkConnectionImpl throws ClassCastException here,
            // which like any other exception reaches catch and becomes a Failure.
            val (deviceId, account) =
                (sidewalkConnection as SidewalkConnectionImpl).register(deregistrar, deregisterStrategy, registrar)
            emit(RegisterResult.Success(deviceId, account))
        }.catch { exception ->
            val error = exception.toSidewalkError()
            internalLogger.log(ERROR, "register(SidewalkConnection) failed, error=$error")
            emit(RegisterResult.Failure(error))
        }
    
    suspend fun remoteCertificateProvisioningAuthenticate(
        request: CertificateSigningRequest,
    ): AuthenticateRemoteDeviceResult =
        try {
            // A fresh bearer token is fetched for every call and sent in the X-Amz-Access-Token
            // header alongside a JSON content type.
            val bearerToken = authProvider.fetchBearerToken()
            val headers = mapOf(
                "Content-Type" to "application/json",
                "X-Amz-Access-Token" to bearerToken,
            )
            val response = ringFFSProxyService.authenticateRemoteDevice(headers, request.body)
            // parseResponse returns a pair; only its second element, the parsed body, feeds the
            // result, and parse errors fall into the catch below.
            val result = SidewalkProxyService.parseResponse(response).second
            AuthenticateRemoteDeviceResult.Success(
                result.ed25519Cert,
                result.p256r1Cert,
                result.signature,
                result.transactionId,
                result.requestHash,
            )
        } catch (exception: Throwable) {
            val error = exception.toSidewalkError()
            internalLogger.log(ERROR, "remoteCertificateProvisioningAuthenticate() failed, error=$error")
            AuthenticateRemoteDeviceResult.Failure(error)
        }
    
    suspend fun deregister(sidewalkId: String): SidewalkResult<Unit> =
        try {
            // Works only by sidewalkId through the deregistrar, without contacting a device;
            // deregisterAndReset is the variant that also resets the device.
            deregistrar.unregisterWithoutReset(sidewalkId)
            Success(Unit)
        } catch (exception: Throwable) {
            val error = exception.toSidewalkError()
            internalLogger.log(ERROR, "Deregister failed, error=$error")
            Failure(error)
        }
    
    suspend fun deregisterAndReset(
        sidewalkId: String,
        deviceConnector: SidewalkDeviceConnector =
            SidewalkDeviceConnector(context, peripheralScanner, internalLogger),
    ): SidewalkResult<Unit> =
        try {
            // The timeout comes from the strategy at call time, so a strategy that varies its
            // value affects each call separately.
            val resetTimeoutMillis = deregisterStrategy.resetTimeoutMillis()
            deregistrar.resetAndUnregister(deviceConnector, sidewalkId, resetTimeoutMillis)
            Success(Unit)
        } catch (exception: Throwable) {
            val error = exception.toSidewalkError()
            internalLogger.log(ERROR, "Deregister failed, error=$error")
            Failure(error)
        }
    
    suspend fun clearAccountCache(keyManager: KeyManager = this.keyManager): SidewalkResult<Unit> =
        try {
            // clear both data stores:
            val accountStore = keyManager.accountStore()
            // AccountStore's dataStore extension is resolved on the store's own context and every
            // preference in it is removed. If this throws, the auth repository storage below is
            // not cleared and a Failure is returned.
            with(AccountStore) { accountStore.context.dataStore }.edit { it.clear() }
            authMaterialsSyncer.storageManager.clear()
            Success(Unit)
        } catch (exception: Throwable) {
            val error = exception.toSidewalkError()
            internalLogger.log(ERROR, "Clear account cache failed, error=$error")
            Failure(error)
        }
    
    companion object {
        /**
         * Shared by every instance; when set, it receives each message that defaultLogging writes
         * to Logcat.
         */
        var logger: SidewalkLogging? = null
        
        private fun defaultLogging(sidewalkLogLevel: SidewalkLogLevel, message: String) {
            val tag = "SidewalkSDKAndroid"
            // DEBUG returns before any output, so debug messages reach neither Logcat nor the
            // companion logger; ERROR maps to Log.e and every other level to Log.i.
            when (sidewalkLogLevel) {
                is SidewalkLogLevel.DEBUG -> return
                is ERROR -> Log.e(tag, message)
                else -> Log.i(tag, message)
            }
            // Forwarding happens after the Logcat write, so an app logger sees the same non-debug
            // messages in the same order.
            logger?.log(sidewalkLogLevel, message)
        }
    }
}
