/*
 * Under CoreEventListener.mutex, passes a geofence exit to the listener only when Feature.current
 * is LOCALIZATION and a listener is set.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

internal suspend fun geofenceExitCoroutine(regionId: String, regionThreshold: Float) = CoreEventListener.mutex.withLock {
    if (Feature.LOCALIZATION == Feature.current)
        CoreEventListener.listener?.onGeofenceExit(regionId, regionThreshold)
}
