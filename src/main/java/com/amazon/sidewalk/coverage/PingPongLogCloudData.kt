/*
 * Turns a ping-pong log into a cloud coverage record. The packet part is built from the log
 * itself. The metadata part adds location, the connector's current BLE RSSI, the current cellular
 * strength and the transmission id. The function is suspend, so it must be called from a
 * coroutine.
 */
package com.amazon.sidewalk.coverage

import android.content.Context
import app.device.CellularSignalStrengthProvider
import app.device.LocationProvider
import app.sidewalk.ble.SidewalkDeviceConnector

internal suspend fun PingPongLog.toCloudLogData(
    context: Context,
    txId: String,
    locationProvider: LocationProvider,
    bleConnector: SidewalkDeviceConnector,
    cellularSignalStrengthProvider: CellularSignalStrengthProvider
): CoverageLogObj.LogData {
    val pkt = CoverageLogObj.Pkt(
        appl = CoverageLogObj.Appl.from(this),
        meta = CoverageLogObj.PktMeta.from(this)
    )
    val meta = CoverageLogObj.Meta(
        log = CoverageLogObj.Log(),
        location = CoverageLogObj.Location.from(context, locationProvider.lastLocation()),
        ble = CoverageLogObj.Ble(bleConnector.bleManager.readRssi()),
        uploadLink = CoverageLogObj.UploadLink(
            rssi = cellularSignalStrengthProvider.currentStrength()
        ),
        snifferId = txId
    )
    // The stored delta is multiplied by 1000 and added to the epoch milliseconds, so it is taken
    // as seconds: a delta of 5 moves the timestamp 5000 ms ahead. A missing key gives 0, leaving
    // the device clock unchanged.
    val ts = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
        .getLong("delta", 0) * 1000 + System.currentTimeMillis()
    return CoverageLogObj.LogData(pkt, meta, ts)
}
