package com.selrolix.mdk

/** How the location engine produced a [Location] fix; the core reports it as an integer. */
enum class LocationMode {
    Generic;

    companion object {
        /** The mode for the core's code, [Generic] for any code without its own mode. */
        fun parse(value: Int): LocationMode = entries.getOrElse(value) { Generic }
    }
}
