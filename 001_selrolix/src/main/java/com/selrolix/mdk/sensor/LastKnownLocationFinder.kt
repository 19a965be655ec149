package com.selrolix.mdk.sensor

import android.location.LocationManager

/**
 * Returns the most accurate last known location across the gps and network providers,
 * or `null` when neither has one.
 */
internal class LastKnownLocationFinder(
    private val host: SensorHub,
) {

    suspend fun find(): com.selrolix.mdk.Location? {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        var best: android.location.Location? = null
        for (provider in providers) {
            val loc = host.locationManager.getLastKnownLocation(provider)
            // A smaller accuracy value is a tighter radius: gps 20 m and network 15 m picks
            // network. On a tie, gps wins because it comes first.
            if (loc != null && (best == null || loc.accuracy < best.accuracy)) {
                best = loc
            }
        }
        return best?.let {
            // Fields the platform location does not fill are set to -1 or NaN.
            com.selrolix.mdk.Location(
                longitude = it.longitude,
                latitude = it.latitude,
                timestamp = -1L,
                level = -1,
                accuracy = it.accuracy,
                heightAboveSea = it.altitude.toFloat(),
                heightAboveGround = Float.NaN,
                steps = -1,
            )
        }
    }
}
