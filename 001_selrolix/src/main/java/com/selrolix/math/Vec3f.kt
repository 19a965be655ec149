package com.selrolix.math

/**
 * A 3D vector of floats; [values] holds x, y, z.
 */
class Vec3f(x: Float, y: Float, z: Float) {
    val values: FloatArray = floatArrayOf(x, y, z)

    operator fun minus(other: Vec3f): Vec3f =
        Vec3f(values[0] - other.values[0], values[1] - other.values[1], values[2] - other.values[2])

    companion object {
        fun unitX(): Vec3f = Vec3f(1f, 0f, 0f)
        fun unitY(): Vec3f = Vec3f(0f, 1f, 0f)
    }
}
