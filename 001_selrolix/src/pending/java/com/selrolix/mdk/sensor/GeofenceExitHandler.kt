/*
 * Reports exit from a region to the registered core listener, but only in LOCALIZATION mode. The
 * shared listener mutex is held, so this runs one at a time with other listener calls.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

class GeofenceExitHandler(
    private val regionId: String,
    private val radius: Float
) {
    suspend fun handle() {
        CoreEventListener.mutex.withLock {
            if (OperatingMode.LOCALIZATION == OperatingMode.current) {
                CoreEventListener.listener?.onGeofenceExit(regionId, radius)
            }
        }
    }
}
