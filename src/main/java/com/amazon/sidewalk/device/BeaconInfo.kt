package com.amazon.sidewalk.device

/**
 * The device mode and battery level a device advertises in its beacon.
 */
class BeaconInfo(
    val deviceMode: DeviceMode,
    val batteryLevel: BatteryLevel
) {
    enum class DeviceMode { Normal, OOBE, ConnectionRequest, Reserved }

    enum class BatteryLevel { Critical, Low, Normal, Reserved }

    override fun toString() = "BeaconInfo(deviceMode=$deviceMode, batteryLevel=$batteryLevel)"
}
