package com.selrolix.geo

/**
 * Axis convention of a local frame.
 */
enum class LocalCoordinateSystem {
    /** x east, y north, z up. */
    ENU,
}
