package com.selrolix.mdk.spatial

import com.selrolix.mdk.MdkException
import com.selrolix.mdk.SpatialManager
import com.selrolix.mdk.sensor.AuxFileInfo

/**
 * Represents a tile with a version number.
 * One tile can contain one or more [buildings][Building].
 */

class Tile internal constructor(
        /** Horizontal index of the tile. */
        val x: Int,
        /** Vertical index of the tile. */
        val y: Int,
        /** Version number of the tile. */
        val version: Int,
        /** Ids of the buildings in this tile. */
        internal val buildingIds: Array<String>,
        /** Auxiliary files of this tile. */
        internal val auxiliaryFiles: List<AuxFileInfo>,
        /** Name of the tile file; empty for an empty tile. */
        internal val tileFileName: String
) {
    /**
     * An empty file name marks an empty tile, and getMemorySize then returns 0 without asking
     * SpatialManager.
     */
    internal val isEmpty: Boolean = tileFileName.isEmpty()

    /**
     * Insertion order is kept, so buildings lists them in the order they were added.
     */
    internal val buildingMap: MutableMap<String, Building> = LinkedHashMap()

    /**
     * Readable by any caller but changed only inside the module.
     */
    var isUpdated: Boolean = false
        internal set

    var isSynchronized: Boolean = false
        internal set

    /** List of buildings. */
    val buildings
        get() = buildingMap.values.toList()

    /** Memory size of the tile file, optionally including its auxiliary files; 0 for an empty tile. */
    @Throws(MdkException::class)
    fun getMemorySize(includeAuxiliaryFiles: Boolean = true): Long =
        if (isEmpty) 0
        else SpatialManager.getMemorySize(tileFileName, auxiliaryFiles.takeIf { includeAuxiliaryFiles })
}
