package com.selrolix.mdk.sensor;

import com.selrolix.mdk.PacketPolicy;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.PluginExceptionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Serializable
public final class BleTelemetryOptions
{
    @NotNull
    public final String address;

    @Nullable
    public final String apiKey;

    @Nullable
    public final String secret;

    @NotNull
    public final PacketPolicy policy;

    public final int interval;

    public final int minCount;

    public final int maxCount;

    public final int maxPackets;

    public final int totalMaxPackets;

    public final float deviceDrawChance;

    public final float sampleDrawChance;

    public final int iBeaconUpdateInterval;

    public final int eddystoneUpdateInterval;

    @NotNull
    public static final OptionsCompanion Companion = new OptionsCompanion();

    public static final Lazy[] serializers;

    /**
     * Deserialization constructor in which bit i of seen0 marks element i as decoded. For example,
     * seen0 = 1 gives policy ALWAYS, interval 600, minCount 3, maxCount 100, maxPackets 10,
     * totalMaxPackets 100, both draw chances 1.0 and both update intervals 10.
     */
    public BleTelemetryOptions(final int seen0, final String address, final String apiKey, final String secret, final PacketPolicy policy, final int interval, final int minCount, final int maxCount, final int maxPackets, final int totalMaxPackets, final float deviceDrawChance, final float sampleDrawChance, final int iBeaconUpdateInterval, final int eddystoneUpdateInterval)
    {
        // Bit 0 is address, the only required element. Without it, decoding throws
        // MissingFieldException.
        if (1 != (seen0 & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen0, 1, BleTelemetryOptionsSerializer.INSTANCE.getDescriptor());
        }
        this.address = address;
        if ((seen0 & 2) == 0) {
            this.apiKey = null;
        } else {
            this.apiKey = apiKey;
        }
        if ((seen0 & 4) == 0) {
            this.secret = null;
        } else {
            this.secret = secret;
        }
        // These defaults must match the skip checks in BleTelemetryOptionsSerializer.serialize.
        if ((seen0 & 8) == 0) {
            this.policy = PacketPolicy.ALWAYS;
        } else {
            this.policy = policy;
        }
        if ((seen0 & 16) == 0) {
            this.interval = 600;
        } else {
            this.interval = interval;
        }
        if ((seen0 & 32) == 0) {
            this.minCount = 3;
        } else {
            this.minCount = minCount;
        }
        if ((seen0 & 64) == 0) {
            this.maxCount = 100;
        } else {
            this.maxCount = maxCount;
        }
        if ((seen0 & 128) == 0) {
            this.maxPackets = 10;
        } else {
            this.maxPackets = maxPackets;
        }
        if ((seen0 & 256) == 0) {
            this.totalMaxPackets = 100;
        } else {
            this.totalMaxPackets = totalMaxPackets;
        }
        if ((seen0 & 512) == 0) {
            this.deviceDrawChance = 1.0F;
        } else {
            this.deviceDrawChance = deviceDrawChance;
        }
        if ((seen0 & 1024) == 0) {
            this.sampleDrawChance = 1.0F;
        } else {
            this.sampleDrawChance = sampleDrawChance;
        }
        if ((seen0 & 2048) == 0) {
            this.iBeaconUpdateInterval = 10;
        } else {
            this.iBeaconUpdateInterval = iBeaconUpdateInterval;
        }
        if ((seen0 & 4096) == 0) {
            this.eddystoneUpdateInterval = 10;
        } else {
            this.eddystoneUpdateInterval = eddystoneUpdateInterval;
        }
    }

    static
    {
        // In PUBLICATION mode, concurrent threads may each build the enum serializer, but only the
        // first published result is kept. The name must match PacketPolicy's serial name.
        final Lazy policySerializer = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION,
                () -> EnumsKt.createSimpleEnumSerializer("com.selrolix.mdk.PacketPolicy", PacketPolicy.values()));
        // Only slot 3, for policy, is filled, because the serializer looks it up at index 3.
        final Lazy[] arrayOfLazy = new Lazy[]{null, null, null, policySerializer,
                null,
                null, null, null, null, null,
                null, null, null
        };
        serializers = arrayOfLazy;
    }
}
