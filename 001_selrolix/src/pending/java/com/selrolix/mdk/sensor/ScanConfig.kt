package com.selrolix.mdk.sensor;

import kotlinx.serialization.Serializable;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class Logger {
    @NotNull
    public static final ScanConfigCompanion Companion = new ScanConfigCompanion();
    public final boolean enabled;
    public final int intervalSeconds;
    public final int minSamples;
    public final int offset;
    public final boolean verbose;

    /**
     * These defaults must match the ones the serializer constructor applies for absent fields:
     * interval 10, enabled true, the rest zero or false.
     */
    public Logger() {
        this.minSamples = 0;
        this.offset = 0;
        this.intervalSeconds = 10;
        this.enabled = true;
        this.verbose = false;
    }

    // Used by the serializer; each bit of seen marks a field that was present in the input
    public Logger(int seen, int minSamples, int offset, int intervalSeconds, boolean enabled, boolean verbose) {
        // Bit 1 is minSamples, 2 offset, 4 intervalSeconds, 8 enabled and 16 verbose. For example,
        // seen 5 keeps only minSamples and intervalSeconds.
        if ((seen & 1) == 0) {
            this.minSamples = 0;
        } else {
            this.minSamples = minSamples;
        }
        if ((seen & 2) == 0) {
            this.offset = 0;
        } else {
            this.offset = offset;
        }
        if ((seen & 4) == 0) {
            this.intervalSeconds = 10;
        } else {
            this.intervalSeconds = intervalSeconds;
        }
        if ((seen & 8) == 0) {
            this.enabled = true;
        } else {
            this.enabled = enabled;
        }
        if ((seen & 16) == 0) {
            this.verbose = false;
        } else {
            this.verbose = verbose;
        }
    }
}
