package com.selrolix.mdk.ar

/**
 * How a marker is mounted; catalogs name it, the native library takes [value].
 */
enum class MountType(val value: Int) {
    FREE(0),
    VERTICAL(1),
    HORIZONTAL(2)
}
