/*
 * Holds the name, transmission id and RSSI of a device.
 */
package com.amazon.sidewalk.device

class ForeignSidewalkDevice(
    val name: String,
    val transmissionId: String,
    val rssi: Int
)
