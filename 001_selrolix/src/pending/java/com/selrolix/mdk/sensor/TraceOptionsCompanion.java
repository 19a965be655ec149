/*
 * Returns the shared TraceOptionsSerializer instance, typed as a serializer for Logger values.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class TraceOptionsCompanion {
    @NotNull
    public final KSerializer<Logger> serializer() {
        return TraceOptionsSerializer.INSTANCE;
    }
}
