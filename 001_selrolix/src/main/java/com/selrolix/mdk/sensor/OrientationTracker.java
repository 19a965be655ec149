/*
 * Holds tracking state: one final EulerAngles instance, an integer cursor, and 576 flags that all
 * start out false; UNIT_SCALE is a shared three-element scale of ones.
 */
package com.selrolix.mdk.sensor;

public final class OrientationTracker {
    public static final double[] UNIT_SCALE = {1.0, 1.0, 1.0};
    public final EulerAngles angles = new EulerAngles();
    public int cursor;
    public final boolean[] flags;

    public OrientationTracker() {
        boolean[] initialFlags = new boolean[576];
        for (int i = 0; i < 576; i++) {
            initialFlags[i] = false;
        }
        this.flags = initialFlags;
    }
}
