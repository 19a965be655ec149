/*
 * Passes only true values on to the wrapped collector; false emissions are dropped and never reach
 * it.
 */
package com.selrolix.mdk.sensor

import kotlinx.coroutines.flow.FlowCollector

internal class FilteringFlowCollector constructor(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
