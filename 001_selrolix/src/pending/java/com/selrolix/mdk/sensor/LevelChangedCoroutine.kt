/*
 * Under CoreEventListener.mutex, passes a level change to the listener only when LOCALIZATION is
 * current and a listener is set.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

internal suspend fun levelChangedCoroutine(level: Int) = CoreEventListener.mutex.withLock {
    if (Feature.LOCALIZATION == Feature.current)
        CoreEventListener.listener?.onLevelChanged(level)
}
