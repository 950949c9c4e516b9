/*
 * Names a device by name and endpoint-id filters. A factory builds anonymous instances from given
 * strings.
 */
package com.amazon.sidewalk.device

interface SidewalkDeviceDescriptor {

    val nameFilter: String
    val endpointIdFilter: String

    /**
     * A descriptor is empty only when both filters are empty strings, so create() with no
     * arguments returns an empty one.
     */
    fun isEmpty() = nameFilter.isEmpty() && endpointIdFilter.isEmpty()

    companion object {

        fun create(nameFilter: String = "", endpointIdFilter: String = ""): SidewalkDeviceDescriptor =
            object : SidewalkDeviceDescriptor {
                override val nameFilter: String = nameFilter
                override val endpointIdFilter: String = endpointIdFilter
            }
    }
}
