/*
 * Extension functions that map each network environment to a service base URL.
 */
package com.amazon.sidewalk

/**
 * The when expression must be exhaustive, so a new environment needs a branch here.
 */
fun NetworkEnvironment.ringFFSProxyUrl() = when (this) {
        NetworkEnvironment.Prod -> "https://proxy.example/"
    }

/**
 * This URL has no trailing slash, unlike the proxy URL above.
 */
fun NetworkEnvironment.haloUrl() = when (this) {
        NetworkEnvironment.Prod -> "https://telemetry.example"
    }
