package com.selrolix.mdk.sensor

import kotlinx.coroutines.sync.withLock

internal suspend fun storeEntryCoroutine(flag: String, id: String) {
    // Same lock guards every map write; a repeated flag replaces its earlier id.
    MetricsCache.lock.withLock {
        MetricsCache.keyToId[flag] = id
    }
}
