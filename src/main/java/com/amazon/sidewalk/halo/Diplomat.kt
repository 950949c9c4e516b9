/*
 * Models, as nested immutable classes, the JSON message that a Diplomat envelope carries:
 * top-level routing fields and a sequence number, a list of bodies that each hold gateway and
 * device descriptions, and a Context of event timestamps. Field names double as JSON keys through
 * Gson reflection, with ama the one renamed key. Every class is marked @Keep so that shrinking
 * does not strip or rename the classes Gson reads by reflection.
 */
package com.amazon.sidewalk.halo

import app.device.DeviceIdProvider
import app.sidewalk.ble.SidewalkDeviceConnector
import com.amazon.sidewalk.BuildConfig
import java.util.UUID
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal class Diplomat(
    val msg: String,
    val datatype: String,
    val seq: Int,
    val src: String,
    val body: List<Body>,
    val context: Context
) {
    /**
     * target, type and zid are optional and default to null when a Body is built in Kotlin.
     */
    @Keep
    internal class Body(
        val data: Data,
        val target: String? = null,
        val type: String? = null,
        val zid: String? = null
    ) {
        @Keep
        internal class Data(
            val gatewayInfo: List<GatewayInfo>,
            val deviceInfo: List<DeviceInfo>
        ) {
            /**
             * Inside GatewayInfo, the names General and Data resolve to its own nested classes,
             * not to the same-named classes of DeviceInfo or Body, so qualify them when referring
             * to them from outside.
             */
            @Keep
            internal class GatewayInfo(
                val general: General,
                val data: Data? = null
            ) {
                @Keep
                internal class General(
                    val version: String,
                    val type: String,
                    val deviceId: String,
                    val deviceType: String? = null
                )

                @Keep
                internal class Data(
                    val isDataAslFormatted: Boolean = true
                )
            }

            @Keep
            internal class DeviceInfo(
                val general: General,
                val data: Data
            ) {
                @Keep
                internal class General(
                    val version: String,
                    val eventType: String,
                    val instance: String? = null,
                    val event: String? = null,
                    val deviceId: String,
                    val protocol: String
                )

                @Keep
                internal class Data(
                    val rssi: Int,
                    val applicationId: Int,
                    val discoveryTimestamp: Long? = null,
                    val isPan: Boolean = false,
                    val partnerId: Int,
                    @SerializedName("AMA")
                    val ama: Ama,
                    val payload: String
                ) {
                    /**
                     * protocol defaults to BLE and streamId to the id of AccessoryScanner's
                     * DEFAULT stream type, so only version must be supplied when building one in
                     * Kotlin.
                     */
                    @Keep
                    internal class Ama(
                        val protocol: String = "BLE",
                        val streamId: Int = SidewalkDeviceConnector.StreamType.DEFAULT.id,
                        val version: String
                    )
                }
            }
        }
    }

    /**
     * All four timestamps are required Longs; only accountId may be omitted, and it defaults to
     * null.
     */
    @Keep
    internal class Context(
        val eventId: String,
        val eventPublishedTsMs: Long,
        val eventReceivedTsMs: Long,
        val eventOccurredTsMs: Long,
        val accountId: String? = null
    )

    companion object {
        /**
         * One device event as this phone relays it: the phone is the gateway, the device is
         * named by its tx id, and all timestamps are now.
         */
        fun forDevice(
            context: android.content.Context,
            msg: String,
            deviceId: String,
            protocol: String,
            rssi: Int,
            amaVersion: String,
            payload: String,
            seq: Int
        ): Diplomat {
            val now = System.currentTimeMillis()
            val gateway = Body.Data.GatewayInfo(
                Body.Data.GatewayInfo.General(BuildConfig.VERSION_NAME, "MOBILE", DeviceIdProvider.getDeviceId(context))
            )
            val device = Body.Data.DeviceInfo(
                Body.Data.DeviceInfo.General(BuildConfig.VERSION_NAME, msg, deviceId = deviceId, protocol = protocol),
                Body.Data.DeviceInfo.Data(rssi, 0, now, partnerId = 0, ama = Body.Data.DeviceInfo.Data.Ama(version = amaVersion), payload = payload)
            )
            return Diplomat(msg, "ASL", seq, "MOBILE", listOf(Body(Body.Data(listOf(gateway), listOf(device)))), Context(UUID.randomUUID().toString(), now, now, now))
        }
    }
}
