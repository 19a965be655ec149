/*
 * Hands callers the shared TelemetryPacketSerializer so TelemetryPacket values can be encoded and
 * decoded.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class TelemetryPacketCompanion {
    @NotNull
    public final KSerializer<TelemetryPacket> serializer() {
        return TelemetryPacketSerializer.INSTANCE;
    }
}
