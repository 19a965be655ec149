/*
 * Derives a per-type file-name prefix and extension from an auxiliary file name.
 */
package com.selrolix.mdk.sensor

internal data class AuxFileInfo constructor(val type: Int, val name: String) {
    val prefix: String
    val extension: String

    /**
     * For "map.bin" with type 3, prefix is "map~3." and extension ".bin". A name with no dot, or a
     * leading dot only such as ".cfg", keeps its whole name as base and gets ".aux".
     */
    init {
        val dot = name.lastIndexOf('.')
        val base: String
        if (dot > 0) {
            base = name.substring(0, dot)
            extension = name.substring(dot)
        } else {
            base = name
            extension = ".aux"
        }
        prefix = base + '~' + type + '.'
    }

    /**
     * Example: "map~3.*.bin", a wildcard between the prefix and the extension.
     */
    val pattern: String get() {
        return StringBuilder().append(prefix).append("*").append(extension).toString()
    }
}
