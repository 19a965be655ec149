/*
 * Returns the one shared HandshakeResultSerializer instance as the serializer for HandshakeResult.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class HandshakeResultCompanion {
    @NotNull
    public final KSerializer<HandshakeResult> serializer() {
        return HandshakeResultSerializer.INSTANCE;
    }
}
