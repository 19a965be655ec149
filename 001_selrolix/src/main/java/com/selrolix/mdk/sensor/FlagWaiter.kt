package com.selrolix.mdk.sensor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Waits on a boolean state flag.
 */
internal class FlagWaiter {

    val flag = MutableStateFlow(false)

    /**
     * Suspends until the [FilteredFlow] over the flag emits its first value.
     */
    suspend fun awaitTrue() {
        FilteredFlow(flag).first()
    }
}
