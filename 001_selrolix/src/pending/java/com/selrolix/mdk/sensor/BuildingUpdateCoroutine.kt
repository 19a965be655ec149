/*
 * While localization is the current feature, forwards a building change, which may be null, to the
 * core listener under the shared mutex.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.spatial.Building
import kotlinx.coroutines.sync.withLock

internal suspend fun buildingUpdateCoroutine(building: Building?) = CoreEventListener.mutex.withLock {
    if (FeatureType.LOCALIZATION == FeatureType.current) CoreEventListener.listener?.onBuildingChanged(building)
}
