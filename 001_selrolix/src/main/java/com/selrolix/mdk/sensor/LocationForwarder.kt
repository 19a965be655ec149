/*
 * Receives location fixes from the platform LocationManager and passes accepted ones to the
 * SensorHub, which also holds the last accepted fix used for filtering. Batched deliveries are
 * split into single fixes that go through the same check, and the status and provider callbacks do
 * nothing.
 */
package com.selrolix.mdk.sensor

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

internal class LocationForwarder(
    private val tracker: SensorHub
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        val previous = tracker.lastLocation
        val accuracy = location.accuracy
        // The test is a negated comparison, so a NaN accuracy is dropped along with zero or
        // negative values.
        if (!(accuracy > 0f)) return
        // A non-GPS fix replaces a stored GPS fix only when it is at least 5000 ms newer. For
        // example, a network fix 3000 ms after a GPS fix is dropped, and one 6000 ms after is
        // kept.
        if (previous == null || previous.provider != LocationManager.GPS_PROVIDER
            || location.provider == LocationManager.GPS_PROVIDER
            || location.time - previous.time >= 5000L
        ) {
            tracker.lastLocation = location
            tracker.dispatchLocationData(
                sample = tracker.timeSource.size(),
                latitude = location.latitude,
                longitude = location.longitude,
                altitude = location.altitude.toFloat(),
                heading = location.bearing,
                speed = location.speed,
                accuracy = accuracy,
                // Provider code: 10 for GPS, 12 for network, 0 otherwise
                provider = when (location.provider) {
                    LocationManager.GPS_PROVIDER -> 10
                    LocationManager.NETWORK_PROVIDER -> 12
                    else -> 0
                }
            )
        }
    }

    override fun onLocationChanged(locations: MutableList<Location?>) {
        locations.forEach {
            if (it != null) {
                onLocationChanged(it)
            }
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onFlushComplete(requestCode: Int) {}
}
