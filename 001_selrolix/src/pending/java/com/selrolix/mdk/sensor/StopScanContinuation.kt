/*
 * Coroutine body that stops an active BLE scan on the given scanner. create and invoke each build
 * a fresh instance that shares the same stopped flag and scanner. invoke runs the body at once,
 * without dispatching.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.selrolix.mdk.sensor

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class StopScanContinuation constructor(
    val stopped: Ref.BooleanRef,
    val scanner: BleScanner,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return StopScanContinuation(stopped, scanner, completion as Continuation<Any?>)
    }

    public override operator fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return StopScanContinuation(stopped, scanner, continuation as Continuation<Any?>).invokeSuspend(Result.success(Unit))
    }

    /**
     * stopScan is called only if stopped is false, the adapter exists and is enabled, and a
     * scanner exists. The scanner reference is cleared in every case, even when no stop call was
     * made. The body never suspends and returns Unit directly.
     */
    protected override fun invokeSuspend(result: Result<Any?>): Any? {
        var adapter = scanner.adapter
        var ble = scanner.scanner
        if (!stopped.element) {
            if (adapter != null) {
                if (adapter.isEnabled) {
                    if (ble != null) {
                        ble.stopScan(scanner.scanCallback)
                    }
                }
            }
        }
        scanner.scanner = null
        return Unit
    }
}
