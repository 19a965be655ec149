package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

/** The kinds of core events a test configuration can hold back (TestingOptions.entries). */
@Serializable
enum class BootCommand {
    CoreExceptions, SensorExceptions, Exceptions, SensorErrors, Location, Geofencing, LocationFromOS, Calibration
}
