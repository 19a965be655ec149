package com.selrolix.mdk.sensor;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CancellableContinuationImpl;

// Runs the block and resumes the continuation with its outcome
public final class ResumeOnCompletion implements Function0 {
    public final Function0 block;
    public final CancellableContinuationImpl continuation;

    public ResumeOnCompletion(Function0 block, CancellableContinuationImpl continuation) {
        this.block = block;
        this.continuation = continuation;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            // An Exception from the block resumes the continuation as a failure instead of
            // propagating. An Error is not caught and escapes without resuming.
            this.block.invoke();
            CancellableContinuationImpl cancellableContinuation = this.continuation;
            Result.Companion companion = Result.Companion;
            cancellableContinuation.resumeWith(Result.constructor_impl(Unit.INSTANCE));
        } catch (Exception e) {
            CancellableContinuationImpl cancellableContinuation2 = this.continuation;
            Result.Companion companion2 = Result.Companion;
            cancellableContinuation2.resumeWith(Result.constructor_impl(ResultKt.createFailure(e)));
        }
        // Always returns Unit; the outcome travels only through the continuation.
        return Unit.INSTANCE;
    }
}
