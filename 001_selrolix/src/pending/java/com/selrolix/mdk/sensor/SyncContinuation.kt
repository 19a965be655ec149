/*
 * Holds the saved mutex, owner, key, value and label of a suspended ExclusiveSession.start call
 * between suspension and resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selrolix.mdk.sensor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class SyncContinuation constructor(
    val owner: ExclusiveSession,
    completion: Continuation<Any?>?,
): ContinuationImpl(completion) {
    var mutex: Mutex? = null
    var savedOwner: Any? = null
    var savedKey: Any? = null
    var savedValue: Any? = null
    var result: Any? = null
    var label: Int = 0
    /**
     * Stores the resumed value and sets the sign bit of label, then re-enters start with null
     * placeholders and this object as the continuation.
     */
    protected override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.start(page = null, key = null, value = null, this)
    }
}
