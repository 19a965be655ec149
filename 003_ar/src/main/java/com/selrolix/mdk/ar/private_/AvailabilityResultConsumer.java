package com.selrolix.mdk.ar.private_;

import com.google.ar.core.ArCoreApk;

import java.util.function.Consumer;

import kotlinx.coroutines.CancellableContinuation;

public final class AvailabilityResultConsumer implements Consumer<ArCoreApk.Availability> {
    public final CancellableContinuation continuation;

    public AvailabilityResultConsumer(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void accept(ArCoreApk.Availability availability) {
        // Resumes only while active, so a callback that arrives after cancellation or completion
        // does nothing.
        if (continuation.isActive()) {
            // Result is an inline class, so a successful result is passed as the plain value
            continuation.resumeWith(availability);
        }
    }
}
