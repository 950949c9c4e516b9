/*
 * Response model for auth materials. It holds the device identity, a list of material entries and
 * an optional paging key. Each entry has string values, a typed calculation seed made of longs,
 * and an optional smsn.
 */
package com.amazon.sidewalk.authmaterials

import androidx.annotation.Keep

@Keep
class AuthMaterialsResponse(
    val deviceType: String,
    val deviceId: String,
    val authMaterial: List<AuthMaterialResponse>,
    val paginatedKey: String? = null,
) {
    @Keep
    class AuthMaterialResponse(
        val id: String,
        val deviceRef: String,
        val category: String,
        val value: List<String>,
        val calculationSeed: CalculationSeedResponse,
        val smsn: String? = null
    ) {
        @Keep
        class CalculationSeedResponse(
            val type: String,
            val value: List<Long>
        )
    }
}
