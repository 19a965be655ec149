package com.selrolix.geo

import com.selrolix.math.Vec3f
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Test

class LocalTangentPlaneTest {
    @Test
    fun metresPerDegreeMatchWgs84() {
        // WGS84 at 45 degrees: 0.001 degree is 111.132 m along the meridian and 78.847 m along
        // the parallel (a sphere would give 111.19 m; swapped radii would give 111.69 m).
        val ltp = LocalTangentPlane(10.0, 45.0)
        val north = ltp.toLocal2d(10.0, 45.001).values
        val east = ltp.toLocal2d(10.001, 45.0).values
        assertEquals(0.0, north[0], 1e-9)
        assertEquals(111.132, north[1], 0.005)
        assertEquals(78.847, east[0], 0.005)
        assertEquals(0.0, east[1], 1e-9)
    }

    @Test
    fun knownDistance() {
        // Eiffel Tower to Notre-Dame de Paris: 4109.53 m on the WGS84 ellipsoid (Vincenty).
        val ltp = LocalTangentPlane(Coord2D(2.2945, 48.8584))
        val v = ltp.toLocal2d(2.3499, 48.8530).values
        assertEquals(4109.53, hypot(v[0], v[1]), 0.5)
    }

    @Test
    fun roundTrips() {
        val ltp = LocalTangentPlane(-3.7038, 40.4168)
        val c = ltp.toWGS84(1234.5, -987.6)
        val v = ltp.toLocal2d(c.longitude, c.latitude).values
        assertEquals(1234.5, v[0], 1e-6)
        assertEquals(-987.6, v[1], 1e-6)

        // 3D: x east, y up, z south.
        val p = ltp.toLocal3f(-3.7, 40.42, 12.5f)
        assertEquals(12.5f, p.values[1], 0f)
        val back = ltp.toWGS84(p)
        assertEquals(-3.7, back.longitude, 1e-7)
        assertEquals(40.42, back.latitude, 1e-7)
        assertEquals(12.5f, back.elevation, 0f)
        val northOnly = ltp.toWGS84(Vec3f(0f, 0f, -100f))
        assertEquals(100.0, ltp.toLocal2d(northOnly.longitude, northOnly.latitude).values[1], 1e-3)

        // Across the antimeridian the difference is taken the short way and wrapped back.
        val edge = LocalTangentPlane(179.9995, 0.0)
        assertEquals(111.319, edge.toLocal2d(-179.9995, 0.0).values[0], 0.005)
        assertEquals(-179.9995, edge.toWGS84(111.319, 0.0).longitude, 1e-6)
    }
}
