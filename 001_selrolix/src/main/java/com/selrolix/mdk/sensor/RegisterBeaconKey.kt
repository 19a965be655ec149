package com.selrolix.mdk.sensor

import kotlinx.coroutines.sync.withLock

internal suspend fun registerBeaconKey(key: String, id: String) {
    // Same lock guards every map write; a repeated key replaces its earlier id.
    MetricsCache.lock.withLock {
        MetricsCache.keyToId[key] = id
    }
}
