/*
 * While localization is current, stops localization and then reports the sensor exception to the
 * listener, all under the shared mutex.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.MdkException
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

internal suspend fun sensorErrorCoroutine(ex: MdkException.Sensor) = CoreEventListener.mutex.withLock {
    if (FeatureType.LOCALIZATION == FeatureType.current) {
        // The listener is read before stopping. A failure while stopping is only logged, so
        // onException still runs.
        val listener = CoreEventListener.listener
        try {
            CoreEventListener.place?.stopLocalization()
        } catch (e: Exception) {
            Logger.error("Error stopping localization", e)
        }
        listener?.onException(ex)
    }
}
