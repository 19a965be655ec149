package com.selrolix.mdk.sensor

import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.sync.withLock

internal class LevelChangeNotifier(private val level: Int) {

    suspend operator fun invoke() {
        // The feature check and the callback both run under CoreEventListener.mutex.
        CoreEventListener.mutex.withLock {
            // Level changes are only reported while localization is the current feature.
            if (Feature.LOCALIZATION != Feature.current) return
            // With no listener set, the level change is dropped.
            val cb = CoreEventListener.listener ?: return
            cb.onLevelChanged(level)
        }
    }
}
