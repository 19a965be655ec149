package com.selrolix.geo

import kotlinx.serialization.Serializable

/**
 * A WGS84 position in degrees, longitude first. Open, so richer positions such as a fix with
 * metadata can extend it.
 */
@Serializable
open class Coord2D(val longitude: Double, val latitude: Double)
