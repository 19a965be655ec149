/*
 * Wraps a MutableStateFlow<Boolean> as a Flow whose collectors only receive true values, because
 * each collection goes through FilteringFlowCollector.
 */
package com.selrolix.mdk.sensor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class FilteredFlow constructor(
    upstream: MutableStateFlow<Boolean>
) : Flow<Boolean> {
    private val upstream: Flow<Boolean> = upstream

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilteringFlowCollector(collector))
    }
}
