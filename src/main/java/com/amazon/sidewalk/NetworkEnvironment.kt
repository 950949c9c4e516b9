/*
 * The network environments, and extension functions that map each one to a service base URL.
 */
package com.amazon.sidewalk

enum class NetworkEnvironment { Prod }

/** The JVM property sidewalk.cloud.url (e.g. "https://localhost:8443"), when set, replaces the base URLs. */
internal fun cloudUrlOverride(): String? = System.getProperty("sidewalk.cloud.url")

/**
 * The when expression must be exhaustive, so a new environment needs a branch here.
 */
fun NetworkEnvironment.ringFFSProxyUrl() = cloudUrlOverride()?.let { "$it/" } ?: when (this) {
        NetworkEnvironment.Prod -> "https://proxy.example/"
    }

/**
 * This URL has no trailing slash, unlike the proxy URL above.
 */
fun NetworkEnvironment.haloUrl() = cloudUrlOverride() ?: when (this) {
        NetworkEnvironment.Prod -> "https://telemetry.example"
    }
