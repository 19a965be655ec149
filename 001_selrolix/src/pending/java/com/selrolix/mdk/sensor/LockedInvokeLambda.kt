/*
 * Captures a block and its BleTelemetryOptions argument, then on each invoke suspends for
 * MetricsCache.lock and runs the block while holding it.
 */
package com.selrolix.mdk.sensor

import kotlinx.coroutines.sync.withLock

internal class LockedInvokeLambda(private val block: (BleTelemetryOptions) -> Unit, private val value: BleTelemetryOptions) {

    suspend operator fun invoke() {
        MetricsCache.lock.withLock {
            block.invoke(value)
        }
    }
}
