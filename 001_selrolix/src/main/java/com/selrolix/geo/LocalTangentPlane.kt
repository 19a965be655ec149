package com.selrolix.geo

import com.selrolix.math.Vec2d
import com.selrolix.math.Vec3f
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Flat local frame in metres around a WGS84 origin, for distances of a few kilometres. Degrees
 * are scaled by the ellipsoid's meridian and prime-vertical radii at the origin latitude, so the
 * conversions are exact inverses of each other; distances from the origin stay within 0.1% of the
 * geodesic up to 10 km away, below 70 degrees of latitude. Longitude differences are taken across
 * the antimeridian the short way, and results are wrapped back into [-180, 180).
 *
 * The 2D conversions use x east, y north. The 3D ones follow the AR world frame instead: x east,
 * y up (the elevation, with the origin at 0) and z south.
 */
class LocalTangentPlane(longitude: Double, latitude: Double) {
    constructor(origin: Coord2D) : this(origin.longitude, origin.latitude)

    private val originLongitude = longitude
    private val originLatitude = latitude

    /** Metres per degree along the meridian and along the parallel, at the origin latitude. */
    private val metresPerDegreeNorth: Double
    private val metresPerDegreeEast: Double

    init {
        val phi = latitude * DEGREE
        val w = sqrt(1.0 - E2 * sin(phi) * sin(phi))
        val meridianRadius = A * (1.0 - E2) / (w * w * w)
        val primeVerticalRadius = A / w
        metresPerDegreeNorth = meridianRadius * DEGREE
        metresPerDegreeEast = primeVerticalRadius * cos(phi) * DEGREE
    }

    /** Returns the position as x east, y north in metres. */
    fun toLocal2d(longitude: Double, latitude: Double): Vec2d =
        Vec2d(east(longitude), north(latitude))

    /** Returns the WGS84 position at east, north metres from the origin. */
    fun toWGS84(east: Double, north: Double): Coord2D =
        Coord2D(longitudeAt(east), latitudeAt(north))

    /** Returns the position as x east, y up (the elevation), z south in metres. */
    fun toLocal3f(longitude: Double, latitude: Double, elevation: Float): Vec3f =
        Vec3f(east(longitude).toFloat(), elevation, (-north(latitude)).toFloat())

    /** Inverse of [toLocal3f]: x east, y up, z south in metres. */
    fun toWGS84(position: Vec3f): Coord3D {
        val (x, y, z) = position.values
        return Coord3D(longitudeAt(x.toDouble()), latitudeAt(-z.toDouble()), y)
    }

    private fun east(longitude: Double): Double = wrap(longitude - originLongitude) * metresPerDegreeEast

    private fun north(latitude: Double): Double = (latitude - originLatitude) * metresPerDegreeNorth

    private fun longitudeAt(east: Double): Double = wrap(originLongitude + east / metresPerDegreeEast)

    private fun latitudeAt(north: Double): Double = originLatitude + north / metresPerDegreeNorth

    private companion object {
        /** WGS84 semi-major axis in metres and first eccentricity squared. */
        const val A = 6378137.0
        const val E2 = 6.69437999014e-3
        const val DEGREE = PI / 180.0

        /** Wraps degrees into [-180, 180). */
        fun wrap(degrees: Double): Double = (degrees + 180.0).mod(360.0) - 180.0
    }
}
