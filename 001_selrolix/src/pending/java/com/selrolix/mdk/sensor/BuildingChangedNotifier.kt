package com.selrolix.mdk.sensor

import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.spatial.Building
import kotlinx.coroutines.sync.withLock

/**
 * Notifies the registered listener that the current [Building] changed, under
 * [CoreEventListener.mutex]. Nothing is sent unless the current feature type is
 * [FeatureType.LOCALIZATION] and a listener is registered.
 */
internal class BuildingChangedNotifier(
    private val building: Building,
) {

    suspend fun notifyChanged() {
        CoreEventListener.mutex.withLock {
            // Both checks run after the lock is taken; the early returns exit notifyChanged from
            // inside the inline withLock, and the mutex is still released.
            if (FeatureType.LOCALIZATION != FeatureType.current) {
                return
            }
            val listener = CoreEventListener.listener ?: return
            listener.onBuildingChanged(building)
        }
    }
}
