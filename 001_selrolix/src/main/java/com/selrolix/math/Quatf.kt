package com.selrolix.math

import kotlin.math.cos
import kotlin.math.sin

/**
 * A rotation quaternion of floats; [values] holds x, y, z, w, the order of the first four floats
 * of a pose.
 */
class Quatf(x: Float, y: Float, z: Float, w: Float) {
    val values: FloatArray = floatArrayOf(x, y, z, w)

    /**
     * Composition as the callers read it: the result rotates by this first, then by [other]
     * (the Hamilton product other x this).
     */
    operator fun times(other: Quatf): Quatf {
        val (x1, y1, z1, w1) = other.values
        val (x2, y2, z2, w2) = values
        return Quatf(
            w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
            w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
            w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
            w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2
        )
    }

    companion object {
        fun identity(): Quatf = Quatf(0f, 0f, 0f, 1f)

        /**
         * Rotation by angle radians about axis, which must be of unit length.
         */
        fun fromAxisAngle(axis: Vec3f, angle: Float): Quatf {
            val s = sin(angle / 2)
            return Quatf(axis.values[0] * s, axis.values[1] * s, axis.values[2] * s, cos(angle / 2))
        }
    }
}
