/*
 * Immutable holder of four strings (device id, content, API key, signature) that
 * TelemetryPacketSerializer writes and reads. Its mask constructor is the serializer's entry point
 * and insists that all four were decoded.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class TelemetryPacket {

    @NotNull
    public static final TelemetryPacketCompanion Companion = new TelemetryPacketCompanion();
    public final String deviceId;
    public final String content;
    public final String apiKey;
    public final String signature;

    public TelemetryPacket(String deviceId, String content, String apiKey, String signature) {
        this.deviceId = deviceId;
        this.content = content;
        this.apiKey = apiKey;
        this.signature = signature;
    }

    // Used by the serializer; mask holds one bit per element that was read
    public TelemetryPacket(int mask, String deviceId, String content, String apiKey, String signature) {
        // 15 is binary 1111, one bit per element. A packet missing "signature" arrives with mask
        // 7, and 7 & 0xf = 7 is not 15, so the missing-field exception is raised with the
        // descriptor, which lets it report the absent element.
        if (15 != (mask & 0xf)) {
            PluginExceptionsKt.throwMissingFieldException(mask, 15, TelemetryPacketSerializer.INSTANCE.getDescriptor());
        }
        this.deviceId = deviceId;
        this.content = content;
        this.apiKey = apiKey;
        this.signature = signature;
    }
}
