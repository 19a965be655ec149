// Stand-in for ARCore's ArCoreApk (com.google.ar:core), holding only what 003_ar calls: the
// availability check. It answers from the device it is given, never with a fixed value.
package com.google.ar.core;

import android.content.Context;
import android.content.pm.PackageManager;
import java.util.function.Consumer;

/**
 * Availability: a device without a camera feature is not capable; one with a camera has AR
 * support installed when the package "com.google.ar.core" (Google Play Services for AR) is
 * installed, else not installed. The callback is called once, before checkAvailabilityAsync
 * returns.
 */
public class ArCoreApk {
    public enum Availability {
        UNKNOWN_ERROR, UNKNOWN_CHECKING, UNKNOWN_TIMED_OUT, UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED, SUPPORTED_APK_TOO_OLD, SUPPORTED_INSTALLED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public void checkAvailabilityAsync(Context context, Consumer<Availability> callback) {
        PackageManager pm = context.getPackageManager();
        Availability result;
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            result = Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        } else {
            try {
                pm.getPackageInfo("com.google.ar.core", 0);
                result = Availability.SUPPORTED_INSTALLED;
            } catch (PackageManager.NameNotFoundException e) {
                result = Availability.SUPPORTED_NOT_INSTALLED;
            }
        }
        callback.accept(result);
    }
}
