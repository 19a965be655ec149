package com.selrolix.mdk.ar.private_;

import com.google.ar.core.ArCoreApk;

import java.util.function.Consumer;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class AvailabilityResultConsumer implements Consumer {
    public final CancellableContinuationImpl continuation;

    public AvailabilityResultConsumer(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void accept(Object value) {
        ArCoreApk.Availability availability = (ArCoreApk.Availability)value;
        // Resumes only while active, so a callback that arrives after cancellation or completion
        // does nothing.
        if (continuation.isActive()) {
            CancellableContinuationImpl target = continuation;
            // Result is an inline class, so a successful result is passed as the plain value
            target.resumeWith(availability);
        }
    }
}
