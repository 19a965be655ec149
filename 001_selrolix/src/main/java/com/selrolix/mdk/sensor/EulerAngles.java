/*
 * Holds yaw, pitch and roll for one sample, whose index starts at -1, plus a helper that wraps
 * radian angles into one turn.
 */
package com.selrolix.mdk.sensor;

public final class EulerAngles {
    public int sampleIndex = -1;
    public double yaw;
    public double pitch;
    public double roll;

    // Wraps an angle in radians into the range [0, 2π]
    public static double normalizeAngle(double angle) {
        if (angle > 6.283185307179586d) {
            return angle % 6.283185307179586d;
        }
        if (angle < 0.0d) {
            // Example: -7.0 gives 2π - (7.0 % 2π) ≈ 6.283 - 0.717 = 5.566.
            return angle < -6.283185307179586d ? 6.283185307179586d - ((-angle) % 6.283185307179586d) : angle + 6.283185307179586d;
        }
        return angle;
    }
}
