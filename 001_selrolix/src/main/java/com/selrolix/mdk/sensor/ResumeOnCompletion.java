package com.selrolix.mdk.sensor;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

// Runs the block and resumes the continuation with its outcome
public final class ResumeOnCompletion implements Function0<Unit> {
    public final Function0<Unit> block;
    public final Continuation<? super Unit> continuation;

    public ResumeOnCompletion(Function0<Unit> block, Continuation<? super Unit> continuation) {
        this.block = block;
        this.continuation = continuation;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        try {
            // An Exception from the block resumes the continuation as a failure instead of
            // propagating. An Error is not caught and escapes without resuming.
            this.block.invoke();
            // A Result holding a value is the value itself on the JVM.
            this.continuation.resumeWith(Unit.INSTANCE);
        } catch (Exception e) {
            this.continuation.resumeWith(ResultKt.createFailure(e));
        }
        // Always returns Unit; the outcome travels only through the continuation.
        return Unit.INSTANCE;
    }
}
