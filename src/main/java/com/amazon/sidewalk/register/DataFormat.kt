/*
 * Holds a type name and version, sent as the registration body's dataFormat object.
 */
package com.amazon.sidewalk.register

import androidx.annotation.Keep

@Keep // Required; class is serialized to JSON via Gson as part of registration request
class DataFormat(
    val type: String,
    val version: Int
)
