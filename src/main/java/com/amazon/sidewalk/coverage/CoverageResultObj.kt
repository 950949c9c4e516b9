/*
 * Builds the JSON payload for one link test. Result.from maps a CoverageTestReport, the device
 * name, the sidewalk id and an optional Android location onto nested Gson-serializable classes.
 * The outer from serializes that Result into the result string and pairs it with the session id.
 * SerializedName sets the snake_case JSON keys. Keep stops shrinking from renaming the classes or
 * fields, which would change the serialized names.
 */
package com.amazon.sidewalk.coverage

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import app.device.DeviceSdk
import cloudapi.HaloService
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

@Keep
class CoverageResultObj(
    val result: String,
    val sessionId: String,
) {
    /**
     * The defaults fix source and type, so every result carries the same tags.
     */
    @Keep
    class Log(
        val source: String = "halo_network_connectivity_service",
        val type: String = "link_testing_results",
    )

    @Keep
    class Transmitter(
        val type: String,
        val id: String,
        @SerializedName("out_power")
        val outPower: Int,
        val frmt: Int,
    )

    @Keep
    class Receiver(
        val type: String,
        val id: String,
        val frmt: Int,
    ) {
        companion object {
            private const val CLOUD_DEVICE_ID = "0000000000"

            fun fromString(data: String): Receiver {
                // An address equal to the cloud id, or shorter than ten characters, becomes the
                // cloud receiver with format 0. For example, "12345" maps to the cloud. Any other
                // address of ten or more characters becomes a gateway with format 1 and keeps the
                // address as its id.
                return if (data == CLOUD_DEVICE_ID || data.length < 10) {
                    Receiver("cloud", CLOUD_DEVICE_ID, 0)
                } else {
                    Receiver("gateway", data, 1)
                }
            }
        }
    }

    @Keep
    class Rssi(
        val mean: Int,
        val std: Double,
    )

    @Keep
    class Snr(
        val mean: Int,
        val std: Double,
    )

    @Keep
    class Latency(
        val mean: Int,
        val std: Int? = null,
    )

    @Keep
    class Location(
        val lat: Double? = null,
        val lon: Double? = null,
        val altitude: Double? = null,
        val accuracy: Float? = null,
        @SerializedName("v_accuracy")
        val vAccuracy: Float? = null,
        val timestamp: Long? = null,
    ) {
        companion object {

            @SuppressLint("NewApi")
            fun from(context: Context, location: android.location.Location?): Location {
                // A null Android location gives a Location whose fields are all null, not a null
                // Location.
                return location?.let {
                    // The timestamp comes from the current clock plus the stored offset, not from
                    // the location's own fix time. A stored delta of 5 gives now plus 5000 ms.
                    // With no stored delta it is the plain current time.
                    Location(
                        lat = it.latitude,
                        lon = it.longitude,
                        altitude = it.altitude,
                        accuracy = it.accuracy,
                        vAccuracy = when {
                            // verticalAccuracyMeters exists only from API 26, so older devices
                            // report null. The NewApi suppression relies on this check.
                            DeviceSdk.sdkInt >= Build.VERSION_CODES.O -> it.verticalAccuracyMeters
                            else -> null
                        },
                        // Stored delta is in seconds; applied to the local clock
                        timestamp = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
                            .getLong("delta", 0L) * 1000L + System.currentTimeMillis(),
                    )
                } ?: Location()
            }
        }
    }

    @Keep
    class Result(
        val log: Log,
        val transmitter: Transmitter,
        val receiver: Receiver,
        @SerializedName("success_rate")
        val successRate: Float,
        @SerializedName("total_rx_pkts")
        val totalRxPkts: Int,
        @SerializedName("total_pkts")
        val totalPkts: Int,
        @SerializedName("link_type")
        val linkType: Int,
        @SerializedName("tx_power")
        val txPower: Int,
        val rssi: Rssi,
        val snr: Snr,
        val latency: Latency,
        val location: Location?,
    ) {
        companion object {
            internal fun from(
                context: Context,
                deviceName: String,
                sidewalkId: String,
                report: CoverageTestReport,
                location: android.location.Location?,
            ): Result {
                // report.outputPower fills both transmitter.outPower and txPower. Latency gets
                // only the mean, so its std stays null. The location stays null when none is
                // given, because Location.from is called only with a non-null value.
                return Result(
                    log = Log(),
                    transmitter = Transmitter(
                        type = deviceName,
                        id = sidewalkId,
                        outPower = report.outputPower,
                        frmt = report.srcFrmt,
                    ),
                    receiver = Receiver.fromString(report.receiverAddress),
                    successRate = report.successRate,
                    totalRxPkts = report.totalPongs,
                    totalPkts = report.totalPkts,
                    linkType = report.linkType,
                    txPower = report.outputPower,
                    rssi = Rssi(
                        mean = report.meanRssi,
                        std = report.stdRssi,
                    ),
                    snr = Snr(
                        mean = report.meanSnr,
                        std = report.stdSnr,
                    ),
                    latency = Latency(
                        mean = report.meanLatency,
                    ),
                    location = location?.let { Location.from(context, it) },
                )
            }
        }

        fun toJsonString(gson: Gson): String = gson.toJson(this)
    }

    companion object {
        internal fun from(
            context: Context,
            deviceName: String,
            report: CoverageTestReport,
            sessionId: String,
            sidewalkId: String,
            location: android.location.Location?,
        ): CoverageResultObj {
            // result holds the Result already rendered as JSON text through HaloService's shared
            // Gson. Serializing this object therefore nests it as a string, not as a JSON object.
            return CoverageResultObj(
                result = Result.from(context, deviceName, sidewalkId, report, location)
                    .toJsonString(HaloService.HaloServiceFactory.gson),
                sessionId = sessionId,
            )
        }
    }
}
