package com.selrolix.mdk

import com.selrolix.geo.Coord2D

/**
 * A geographic coordinate with optional metadata about the fix.
 *
 * Holds target localization info such as accuracy, altitude, and timestamps.
 *
 * @property timestamp When the location was determined. -1 if not set.
 * @property level The building level index, or -1 if unknown.
 * @property accuracy Horizontal accuracy, or [Float.NaN] if unknown.
 * @property heightAboveSea Height above sea, or [Float.NaN].
 * @property heightAboveGround Height above ground, or [Float.NaN].
 * @property mode The positioning mode used to produce this fix.
 * @property steps Step count at the time of fix, or -1 if unavailable.
 */
public class Location(
    longitude: Double,
    latitude: Double,
    public val timestamp: Long = -1L,
    public val level: Int = -1,
    public val accuracy: Float = Float.NaN,
    public val heightAboveSea: Float = Float.NaN,
    public val heightAboveGround: Float = Float.NaN,
    public val mode: LocationMode = LocationMode.Generic,
    public val steps: Int = -1,
) : Coord2D(longitude, latitude)
