package com.selrolix.mdk.ar

/**
 * Whether tracking is hooked up to an attached marker, so poses are given in its world frame.
 */
enum class HookState(val value: Int) {
    NOT_HOOKED_UP(0),
    HOOKED_UP(1);

    companion object {
        fun parse(value: Int): HookState = entries.first { it.value == value }
    }
}
