/*
 * Under CoreEventListener.mutex, passes a geofence entry to the listener only when Feature.current
 * is LOCALIZATION and a listener is set.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

internal suspend fun geofenceEnterCoroutine(regionId: String, regionThreshold: Float) = CoreEventListener.mutex.withLock {
    if (Feature.LOCALIZATION == Feature.current)
        CoreEventListener.listener?.onGeofenceEnter(regionId, regionThreshold)
}
