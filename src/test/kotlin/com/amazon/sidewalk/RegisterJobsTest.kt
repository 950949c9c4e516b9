/*
 * Tests registration and deregistration end to end. setUp gives each test a powered device
 * advertising the tx id the cloud expects, plus a RegisterDevice holding its smsn. Each test
 * chooses what the radio advertises, usually through registered(), before it calls Sidewalk.
 * Outcomes are checked against the cloud account's registrations and against the account data
 * store, read through stored.
 */
package com.amazon.sidewalk

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.device.hexToSmsn
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.SidewalkResult
import keys.AccountStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CloudStandIn
import standin.DeviceStandIn
import standin.RegisterDevice
import standin.SignInStandIn
import standin.account

@RunWith(RobolectricTestRunner::class)
class RegisterJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn
    private lateinit var device: DeviceStandIn
    private lateinit var known: CloudStandIn.Device
    private lateinit var radio: RegisterDevice
    /**
     * This is lazy, so Sidewalk is built inside the test body, after setUp has started the cloud
     * and set the sidewalk.cloud.url property.
     */
    private val sidewalk by lazy { Sidewalk(context, SignInStandIn()) }
    private val store by lazy { with(AccountStore) { context.dataStore } }
    /**
     * This is the user id the cloud derives from account-token: amzn1.account. followed by the
     * first 20 hex digits of the token's SHA-256.
     */
    private val user get() = cloud.account.userOf("account-token")

    @Before fun setUp() {
        cloud = CloudStandIn.start()
        device = DeviceStandIn(context).apply { powerOn() }
        known = cloud.addDevice()
        device.txId = known.currentTxId()
        radio = RegisterDevice(device, known.smsn)
    }

    @After fun tearDown() = cloud.stop()

    /** The device is registered to the user and advertises as such. */
    private fun registered() {
        cloud.account.register(known.endpointId)
        radio.advertising = device.advertisement(known.currentTxId(), frameIndicator = 0)
    }

    /**
     * Returns null when the key is absent. It reads the store's first snapshot under runBlocking.
     */
    private fun stored(name: String) = runBlocking { store.data.first()[stringPreferencesKey(name)] }

    @Test fun registerOutOfBoxDeviceRegistersAtTheCloudAndStoresTheAccount() {
        // No registered() call here, so the cloud holds no registration and the radio advertises
        // resetAdvert.
        radio.advertising = radio.resetAdvert
        // The filter is the smsn as hexToSmsn gives it, and ok.account is expected to equal it.
        val smsn = hexToSmsn(known.smsn)
        val ok = call { sidewalk.register(SidewalkDeviceDescriptor.create(endpointIdFilter = smsn)).toList() }.single() as RegisterResult.Success
        assertEquals(listOf(radio.sidewalkId, smsn), listOf(ok.deviceId, ok.account))
        // Because this compares whole maps, it also proves no other registration exists.
        assertEquals(mapOf(ok.deviceId to user), cloud.account.registrations)
        assertEquals(ok.account, stored("account"))
        // A descriptor with no filter yields the single failure EmptyDeviceDescriptor.
        val empty = call { sidewalk.register(SidewalkDeviceDescriptor.create()).toList() }.single()
        assertEquals(SidewalkError.EmptyDeviceDescriptor, (empty as RegisterResult.Failure).error)
    }

    @Test fun registerResetsAndDeregistersARegisteredDeviceFirst() {
        registered()
        // The longer timeout covers one device reset, removal of the old registration and
        // registration under a new id.
        val ok = call(90_000) { sidewalk.register(SidewalkDeviceDescriptor.create(endpointIdFilter = known.endpointId)).toList() }
            .single() as RegisterResult.Success
        assertEquals(1, radio.resets)
        assertNotEquals(known.endpointId, ok.deviceId)
        assertEquals(mapOf(ok.deviceId to user), cloud.account.registrations)
    }

    @Test fun registerOverASecureConnectionRegistersAndDropsTheSessionKey() {
        registered()
        val found = (call { sidewalk.scan().first() } as SidewalkResult.Success).value
        val connection = (call { sidewalk.secureConnect(found) } as SidewalkResult.Success).value
        // The secure connect saved a session key under key_<endpointId>, and register is expected
        // to remove it.
        assertNotNull(stored("key_${known.endpointId}"))
        val ok = call { sidewalk.register(connection).toList() }.single() as RegisterResult.Success
        // An already registered device keeps its endpoint id, which is returned for both fields.
        assertEquals(RegisterResult.Success(known.endpointId, known.endpointId), ok)
        assertEquals(mapOf(known.endpointId to user), cloud.account.registrations)
        assertNull(stored("key_${known.endpointId}"))
        assertFalse(device.isConnected)
    }

    @Test fun deregisterWithResetResetsTheDeviceThenClearsCloudAndLocalState() {
        registered()
        // Seeds a session key so the test can check that deregister clears it.
        runBlocking { store.edit { it[stringPreferencesKey("key_${known.endpointId}")] = "00112233" } }
        val result = call(60_000) { sidewalk.deregister(known.endpointId, factoryReset = true) }
        assertEquals(Unit, (result as SidewalkResult.Success).value)
        // The unregister route hands out a RESET command and holds the registration until the
        // reset is confirmed, so an empty map shows both steps ran.
        assertEquals(1, radio.resets)
        assertTrue(cloud.account.registrations.isEmpty())
        assertNull(stored("key_${known.endpointId}"))
        // a device that can't be found is deregistered at the cloud only, and the connect error reported
        cloud.account.register("EP-AWAY")
        // EP-AWAY never advertises, so no reset can reach it.
        val away = call(60_000) { sidewalk.deregister("EP-AWAY", factoryReset = true) }
        assertTrue((away as SidewalkResult.Failure).exception is SidewalkError.DeregisterResetFailed)
        assertTrue(cloud.account.registrations.isEmpty())
        // the cloud refuses the RESET command (another user's device): the link is closed all the same
        cloud.account.registrations[known.endpointId] = "amzn1.account.other"
        radio.advertising = device.advertisement(known.currentTxId(), frameIndicator = 0)
        // The unregister route answers 200 with a RegisteredToOther error body for this device,
        // and the result is a Failure.
        assertTrue(call(60_000) { sidewalk.deregister(known.endpointId, factoryReset = true) } is SidewalkResult.Failure)
        awaitMain { !device.isConnected }
        // There are two connections, from the first deregister and this one; EP-AWAY never
        // connected.
        assertEquals(2, device.connections)
    }
}
