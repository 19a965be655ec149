package com.selrolix.mdk.ar

/**
 * Marker detection state; the native code is the ordinal.
 */
enum class DetectionState {
    NO_MARKER,
    DETECTED,
    ATTACHED,
    ATTACH_COMPLETED;

    companion object {
        fun parse(value: Int): DetectionState = entries[value]
    }
}
