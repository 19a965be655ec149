package com.selrolix.mdk.sensor;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.ReferenceArraySerializer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All twelve elements are optional. Absent ones get the defaults chosen in the seen-mask
 * constructor below.
 */
@Serializable
public final class ServerConfig
{
    @NotNull
    public final String fileName;
    @Nullable
    public final String description;
    public final boolean enabled;
    public final boolean debug;
    @NotNull
    public final String host;
    public final int port;
    @NotNull
    public final FeatureFlags settings;
    public final long timeout;
    public final boolean verbose;
    @NotNull
    public final BootCommand[] entries;
    @Nullable
    public final String tag;
    public final boolean active;
    @NotNull
    public static final ValueCompanion Companion;
    public static final Lazy[] serializers;

    static
    {
        Companion = new ValueCompanion();
        // Slot 9 holds the lazily built array serializer for entries; the other slots stay null.
        // Array positions must equal element indices.
        final Lazy[] lazySerializers = {
                null, null, null, null, null,
                null, null, null, null,
                LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION,
                        () -> (KSerializer) new ReferenceArraySerializer(Reflection.getOrCreateKotlinClass(BootCommand.class), BootCommand.Companion.serializer())),
                null, null, null
        };
        serializers = lazySerializers;
    }

    public ServerConfig(final int seen0, final String fileName, final String description, final boolean enabled, final boolean debug, final String host, final int port, final FeatureFlags settings, final long timeout, final boolean verbose, final BootCommand[] entries, final String tag, final boolean active)
    {
        if ((seen0 & 1) == 0) {
            this.fileName = "testing.json";
        } else {
            this.fileName = fileName;
        }
        if ((seen0 & 2) == 0) {
            this.description = null;
        } else {
            this.description = description;
        }
        if ((seen0 & 4) == 0) {
            this.enabled = false;
        } else {
            this.enabled = enabled;
        }
        if ((seen0 & 8) == 0) {
            this.debug = false;
        } else {
            this.debug = debug;
        }
        if ((seen0 & 16) == 0) {
            this.host = "0.0.0.0";
        } else {
            this.host = host;
        }
        if ((seen0 & 32) == 0) {
            this.port = 3765;
        } else {
            this.port = port;
        }
        if ((seen0 & 64) == 0) {
            // Each instance gets its own FeatureFlags when settings is absent.
            this.settings = new FeatureFlags();
        } else {
            this.settings = settings;
        }
        if ((seen0 & 128) == 0) {
            this.timeout = 0L;
        } else {
            this.timeout = timeout;
        }
        if ((seen0 & 256) == 0) {
            this.verbose = false;
        } else {
            this.verbose = verbose;
        }
        if ((seen0 & 512) == 0) {
            // An absent entries field becomes a new empty array rather than null.
            this.entries = new BootCommand[0];
        } else {
            this.entries = entries;
        }
        if ((seen0 & 1024) == 0) {
            this.tag = null;
        } else {
            this.tag = tag;
        }
        if ((seen0 & 2048) == 0) {
            this.active = true;
        } else {
            this.active = active;
        }
    }
}
