package com.selrolix.mdk

import com.selrolix.SelroLixException
import com.selrolix.mdk.spatial.Building

/**
 * Listener to get location changes notifications.
 *
 * This listener may be implemented in order to be notified when the tracked location changes.
 */
interface LocationListener {
    /**
     * Called for each new location fix as soon as it is estimated by the location engine.
     *
     * @param location The new [Location] object representing the currently estimated location.
     *
     * @see onCalibrationRequest
     * @see onException
     */
    suspend fun onLocationUpdated(location: Location) { }

    /**
     * Called when the level of the currently tracked location changes.
     *
     * @param level The new level assumed by the system as a result of a location estimation.
     *
     * @see onBuildingChanged
     * @see onLocationUpdated
     */
    suspend fun onLevelChanged(level: Int) { }

    /**
     * Called when the currently tracked location changes from a building to another.
     *
     * @param building The new [Building] in which the current location is being computed or `null` if the current
     * location is outdoor.
     *
     * @see onLevelChanged
     * @see onLocationUpdated
     */
    suspend fun onBuildingChanged(building: Building?) { }

    /**
     * Called when a location engine module requests a set of sensor types in order to perform a calibration.
     *
     * @param types An array of the [CalibrationType] requested by location engine modules in order to process
     * location data.
     *
     * @see onException
     * @see CalibrationType
     */
    suspend fun onCalibrationRequest(types: Array<CalibrationType>)

    /**
     * Called when an exception occurs.
     *
     * This method is called every time an exception related to the location engine occurs.
     *
     * @param exception The [SelroLixException] representing the exception occurred.
     *
     * @see onLocationUpdated
     * @see onCalibrationRequest
     */
    suspend fun onException(exception: SelroLixException)

    /**
     * Called when the client enters a geofence.
     *
     * @param name The name of the geofence.
     *
     * @param confidence The level of confidence of the detection.
     *
     * @see onGeofenceExit
     */
    suspend fun onGeofenceEnter(name: String, confidence: Float) { }

    /**
     * Called when the client exits a geofence.
     *
     * @param name The name of the geofence.
     *
     * @param confidence The level of confidence of the detection.
     *
     * @see onGeofenceEnter
     */
    suspend fun onGeofenceExit(name: String, confidence: Float) { }

    /**
     * Called when a feature is required by the system in order to perform the location tracking.
     *
     * @param session The [LocationSession] instance that is requesting a feature.
     *
     * @param request The feature required in order of performing a location tracking.
     */
    suspend fun onFeatureRequest(session: LocationSession, request: FeatureRequest) { }
}
