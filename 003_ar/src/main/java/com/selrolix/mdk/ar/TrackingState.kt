package com.selrolix.mdk.ar

/**
 * Camera tracking state; [value] is the native code (0 = tracking, as the linked modules read it).
 */
enum class TrackingState(val value: Int) {
    TRACKING(0),
    PAUSED(1),
    STOPPED(2);

    companion object {
        fun parse(value: Int): TrackingState = entries.first { it.value == value }
    }
}
