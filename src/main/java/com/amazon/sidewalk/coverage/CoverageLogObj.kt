/*
 * Defines the JSON shape of a coverage log upload: a session id plus packets, each pairing
 * ping/pong application data and packet metadata with capture context such as location, BLE and
 * upload-link signal. The companion from functions turn PingPongLog variants and Android locations
 * into these classes. SerializedName fixes the JSON keys, and Keep stops the shrinker from
 * renaming the classes, so the field names survive into the JSON.
 */
package com.amazon.sidewalk.coverage

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import app.device.DeviceSdk

@Keep
class CoverageLogObj(
    val pkts: List<LogData>,
    val sessionId: String
) {
    @Keep
    class LogData(
        val pkt: Pkt,
        val meta: Meta,
        val ts: Long
    )

    @Keep
    class DecodedData(
        @SerializedName("ping_num") val pingNum: Int
    )

    @Keep
    class Appl(
        @SerializedName("decoded_data") val decodedData: DecodedData,
        @SerializedName("cmd_class") val cmdClass: String = "0000",
        @SerializedName("cmd_id") val cmdId: String = "03FF"
    ) {
        companion object {
            /**
             * The log's identifier becomes ping_num for every variant, while cmd_class and cmd_id
             * keep their fixed defaults.
             */
            fun from(log: PingPongLog) = Appl(DecodedData(log.identifier))
        }
    }

    @Keep
    class PktMeta(
        @SerializedName("link_type") val linkType: String?,
        val snr: Int?,
        val rssi: Int?,
        @SerializedName("gps_time_ms") val gpsTimeMs: Long,
        @SerializedName("packet_length") val packetLength: Int?,
        @SerializedName("output_power") val outputPower: Int?
    ) {
        companion object {
            /**
             * Fields a variant lacks stay null: MissingPong has no link type or length, only Pong
             * carries snr and rssi, and only Ping carries output power. Every variant supplies
             * gpsTimeMs.
             */
            fun from(log: PingPongLog): PktMeta = PktMeta(
                linkType = when (log) {
                    is PingPongLog.MissingPong -> null
                    is PingPongLog.Ping -> linkTypeString(log.linkType)
                    is PingPongLog.Pong -> linkTypeString(log.linkType)
                },
                snr = (log as? PingPongLog.Pong)?.snr,
                rssi = (log as? PingPongLog.Pong)?.rssi,
                gpsTimeMs = log.gpsTimeStamp,
                packetLength = when (log) {
                    is PingPongLog.MissingPong -> null
                    is PingPongLog.Ping -> log.packetLength
                    is PingPongLog.Pong -> log.packetLength
                },
                outputPower = (log as? PingPongLog.Ping)?.outputPower
            )
        }
    }

    @Keep
    class Pkt(val appl: Appl, val meta: PktMeta)

    @Keep
    class Log(
        val src: String = "sidewalk_mobile_sdk_android",
        val type: String = "network_communication"
    )

    @Keep
    class Location(
        val lat: Double? = null,
        val lon: Double? = null,
        val altitude: Double? = null,
        val accuracy: Float? = null,
        @SerializedName("v_accuracy") val vAccuracy: Float? = null,
        val timestamp: Long? = null
    ) {
        companion object {
            /**
             * The timestamp is the current clock plus a stored delta in seconds scaled by 1000, so
             * a delta of 3 gives now plus 3000 ms. With no stored delta it is just now, and it
             * never comes from the fix itself.
             */
            @SuppressLint("NewApi")
            fun from(context: Context, location: android.location.Location?) = when (location) {
                // A missing fix still yields a Location whose fields are all null, rather than a
                // null reference.
                null -> Location()
                else -> Location(
                    lat = location.latitude,
                    lon = location.longitude,
                    altitude = location.altitude,
                    accuracy = location.accuracy,
                    vAccuracy = when {
                        // Vertical accuracy needs API 26. The check goes through DeviceSdk.sdkInt,
                        // and the NewApi lint warning is suppressed on from.
                        DeviceSdk.sdkInt >= Build.VERSION_CODES.O -> location.verticalAccuracyMeters
                        else -> null
                    },
                    timestamp = System.currentTimeMillis() +
                            context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
                                .getLong("delta", 0) * 1000L
                )
            }
        }
    }

    @Keep
    class Ble(val rssi: Int)

    @Keep
    class UploadLink(val type: String = "cellular", val rssi: Int)

    @Keep
    class Meta(
        val log: Log,
        val location: Location?,
        val ble: Ble,
        @SerializedName("upload_link") val uploadLink: UploadLink,
        @SerializedName("sniffer_id") val snifferId: String
    )

    companion object {
        /**
         * Unlisted codes such as 3 map to "UnKnown" rather than failing.
         */
        fun linkTypeString(type: Int) = when (type) {
            0 -> "LORA"
            1 -> "FSK"
            2 -> "BLE"
            14 -> "AUTO_900"
            15 -> "AUTO"
            else -> "UnKnown"
        }
    }

}
