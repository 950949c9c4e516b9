/*
 * Adds no members of its own: it joins SidewalkConnectionBaseImpl to SidewalkConnection and passes
 * the communicator and logger straight through.
 */
package com.amazon.sidewalk

import app.coverage.CoverageTestManager

internal class SidewalkConnectionImpl(
    secureCommunicator: CoverageTestManager,
    private val logger: SidewalkLogging
) : SidewalkConnectionBaseImpl(secureCommunicator, logger),
    SidewalkConnection
