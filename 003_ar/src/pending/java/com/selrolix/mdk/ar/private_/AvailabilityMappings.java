/*
 * Builds a table from each ArCoreApk.Availability ordinal to a number from 1 to 7, in the order
 * the constants are listed here.
 */
package com.selrolix.mdk.ar.private_;

import com.google.ar.core.ArCoreApk;

/**
 * Maps ARCore availability values to switch case indices.
 */
public abstract class AvailabilityMappings {
    public static final int[] $SwitchMap$com$google$ar$core$ArCoreApk$Availability;

    static {
        // The array is sized to the enum as it exists at runtime, so any constant not listed keeps
        // 0.
        int[] map = new int[ArCoreApk.Availability.values().length];
        try {
            // Each lookup has its own catch, so a constant absent from the ARCore library at
            // runtime leaves only its own entry at 0 and the rest still fill in.
            map[ArCoreApk.Availability.UNKNOWN_ERROR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[ArCoreApk.Availability.UNKNOWN_CHECKING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[ArCoreApk.Availability.UNKNOWN_TIMED_OUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[ArCoreApk.Availability.SUPPORTED_INSTALLED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$google$ar$core$ArCoreApk$Availability = map;
    }
}
