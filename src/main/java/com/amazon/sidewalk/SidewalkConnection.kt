/*
 * Public connection type that adds no members to SidewalkConnectionBase.
 */
package com.amazon.sidewalk

public interface SidewalkConnection : SidewalkConnectionBase
