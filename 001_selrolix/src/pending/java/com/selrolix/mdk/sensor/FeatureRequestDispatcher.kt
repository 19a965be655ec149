package com.selrolix.mdk.sensor

import com.selrolix.mdk.FeatureRequest
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

/**
 * Hands each feature request, in list order, to the listener under the shared mutex; a null
 * listener receives nothing.
 */
internal suspend fun dispatch(featureRequests: List<FeatureRequest>, session: LocationSession) {
    CoreEventListener.mutex.withLock { featureRequests.forEach { CoreEventListener.listener?.onFeatureRequest(session, it) } }
}
