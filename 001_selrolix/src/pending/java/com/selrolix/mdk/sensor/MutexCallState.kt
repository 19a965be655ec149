/*
 * File-level suppression allows extending ContinuationImpl, an internal coroutine base class. The
 * fields hold stop's saved arguments, mutex, result and progress between resumptions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selrolix.mdk.sensor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

/** Suspension state of [ExclusiveSession.stop]; resuming re-enters it with this continuation. */
class MutexCallState(
    val owner: ExclusiveSession,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var arg0: Any? = null

    var arg1: Any? = null

    var arg2: Any? = null

    var mutex: Mutex? = null

    var result: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the top bit of state and keeps the low bits, then re-enters stop with null
        // arguments.
        this.state = state or Int.MIN_VALUE
        return owner.stop(null, null, null, this)
    }
}
