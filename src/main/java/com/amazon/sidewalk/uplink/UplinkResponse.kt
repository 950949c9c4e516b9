package com.amazon.sidewalk.uplink

import androidx.annotation.Keep

/**
 * Empty uplink response
 */
@Keep
class UplinkResponse
