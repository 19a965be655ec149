/*
 * While localization is current, forwards a location update to the core listener, holding the
 * mutex that the other sensor callbacks also take.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.Location
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

internal suspend fun locationUpdateCoroutine(location: Location) = CoreEventListener.mutex.withLock {
    if (FeatureType.LOCALIZATION == FeatureType.current) CoreEventListener.listener?.onLocationUpdated(location)
}
