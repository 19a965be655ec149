package com.selrolix.math

/**
 * A 2D vector of doubles; [values] holds x then y.
 */
class Vec2d(x: Double, y: Double) {
    val values: DoubleArray = doubleArrayOf(x, y)

    companion object {
        fun zero(): Vec2d = Vec2d(0.0, 0.0)
    }
}
