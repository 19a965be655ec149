package com.selrolix.mdk.sensor;

import com.selrolix.mdk.PacketPolicy;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.EnumsKt;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class UploadConfig
{
    @NotNull
    public static final UsageLoggerOptionsCompanion Companion;
    public final String name;
    public final String label;
    public final String description;
    public final PacketPolicy policy;
    public static final Lazy[] serializers;
    
    static {
        Companion = new UsageLoggerOptionsCompanion();
        // Slots line up with the fields; only policy, at index 3, needs a serializer. PUBLICATION
        // mode may build it more than once under contention, but a single value is kept.
        serializers = new Lazy[] { null, null, null, LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> EnumsKt.createSimpleEnumSerializer("com.selrolix.mdk.PacketPolicy", PacketPolicy.values())) };
    }
    
    /**
     * n is a presence mask: bit 0 name, bit 1 label, bit 2 description, bit 3 policy. For example,
     * n = 5 keeps name and description, sets label to null and policy to ALWAYS.
     */
    public UploadConfig(final int n, final String name, final String label, final String description, final PacketPolicy policy) {
        if ((n & 0x1) == 0x0) {
            this.name = null;
        }
        else {
            this.name = name;
        }
        if ((n & 0x2) == 0x0) {
            this.label = null;
        }
        else {
            this.label = label;
        }
        if ((n & 0x4) == 0x0) {
            this.description = null;
        }
        else {
            this.description = description;
        }
        if ((n & 0x8) == 0x0) {
            this.policy = PacketPolicy.ALWAYS;
        }
        else {
            this.policy = policy;
        }
    }
}
