package com.selrolix.geo

import kotlin.math.hypot
import kotlinx.serialization.Serializable

/**
 * A WGS84 position in degrees, longitude first. Open, so richer positions such as a fix with
 * metadata can extend it.
 */
@Serializable
open class Coord2D(val longitude: Double, val latitude: Double) {
    /** Distance in metres to [other], in the local tangent plane at this position. */
    fun distanceTo(other: Coord2D): Double =
        LocalTangentPlane(this).toLocal2d(other.longitude, other.latitude).values.let { hypot(it[0], it[1]) }
}
