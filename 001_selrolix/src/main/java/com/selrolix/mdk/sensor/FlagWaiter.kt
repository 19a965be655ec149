package com.selrolix.mdk.sensor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Waits on a boolean state flag.
 */
internal class FlagWaiter {

    val flag = MutableStateFlow(false)
    /**
     * This is the same MutableStateFlow instance as flag, not a copy, so setting flag.value is
     * seen here.
     */
    private val flagCopy = flag

    /**
     * Suspends until the [MappedFlow] over the flag emits its first value.
     */
    suspend fun awaitTrue() {
        MappedFlow(flagCopy).first()
    }
}
