package com.selrolix.mdk.sensor

import com.selrolix.SelroLixException
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

/**
 * When localization is the active feature, stops it and reports [exception] to the listener.
 */
internal suspend fun stopLocalization(exception: SelroLixException) {
    // Holding the mutex keeps the feature check, stop and notification together, so other holders
    // cannot interleave with them.
    CoreEventListener.mutex.withLock {
        if (FeatureType.LOCALIZATION == FeatureType.current) {
            val listener = CoreEventListener.listener
            // A failure to stop is only logged, so the listener still receives the exception.
            try {
                CoreEventListener.place?.stopLocalization()
            } catch (e: Exception) { Logger.error("Error stopping localization", e) }
            listener?.onException(exception)
        }
    }
}
