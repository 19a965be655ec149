package com.selrolix.mdk.spatial

/**
 * An auxiliary file on disk, found for a [Building] or a [Tile] of a [Region].
 *
 * @property purpose The purpose (file type) the file was published for.
 * @property name The name of the file (inside its package for a `.pkg`).
 * @property path The absolute path of the file.
 * @property version The version of the file (of its package for a `.pkg`).
 */
class AuxiliaryFile internal constructor(type: Int, val name: String, val path: String, val version: UInt) {
    val purpose: Purpose = Purpose.fromInt(type)

    /**
     * The purpose of an auxiliary file: the file type number the core reports for it.
     */
    data class Purpose(val value: Int) {
        companion object {
            /** Reserved for the SDK's own files, which are always downloaded. */
            val Internal = Purpose(0)

            fun fromInt(value: Int) = Purpose(value)
        }
    }
}
