/*
 * Holds one device's auth material: its reference, smsn and tx ids keyed by epoch second.
 */
package app.storage

data class AuthMaterial(
    val deviceRef: String,           // device reference
    val txIds: Map<Long, String>,    // mapping from epoch time (seconds) to associated tx id
    val smsn: String,                // smsn associated with the device reference
)
