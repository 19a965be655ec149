/*
 * Holds the suspended locals of requestAuxiliaryFiles so that the call can resume where it paused.
 * Resuming stores the result and re-enters requestAuxiliaryFiles with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selrolix.mdk

import com.selrolix.mdk.sensor.AuxFileInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SpatialManagerRequestAuxiliaryFiles1 constructor(
    val outer: SpatialManager,
    completion: Continuation<Any?>?,
): ContinuationImpl(completion) {
    var isFirst: Boolean = false
    var replace: Boolean = false
    var pending: Map<*, *>? = null
    var currentKey: Any? = null
    var fileIndex: Iterator<*>? = null
    var entries: AuxFileInfo? = null
    var fileInfo: Any? = null
    var result: Any? = null
    var label: Int = 0
    protected override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit of label before re-entry. The call passes null and false placeholders,
        // so any state it needs must come from these fields rather than the arguments.
        label = label or Int.MIN_VALUE
        return outer.requestAuxiliaryFiles(entries = null, fileInfo = null, isFirst = false, replace = false, this)
    }
}
