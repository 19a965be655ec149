package com.selrolix.mdk.sensor

import com.selrolix.mdk.FeatureRequest
import com.selrolix.mdk.LocationSession
import kotlinx.coroutines.sync.withLock

/**
 * Delivers each [FeatureRequest] to the holder's listener, in order, while holding the
 * holder's mutex.
 */
internal class FeatureRequestDispatcher2(
    private val holder: ListenerHolder,
    private val requests: List<FeatureRequest>,
    private val session: LocationSession,
) {

    suspend fun dispatch() {
        // The lock is held across the whole loop, so this batch reaches the listener without
        // requests from another holder of the mutex in between.
        holder.mutex.withLock {
            for (request in requests) {
                holder.listener.onFeatureRequest(session, request)
            }
        }
    }
}
