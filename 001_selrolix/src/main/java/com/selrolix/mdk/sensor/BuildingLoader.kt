package com.selrolix.mdk.sensor

import com.selrolix.SelroLixCore
import com.selrolix.geo.Coord2D
import com.selrolix.mdk.spatial.Floor
import kotlin.jvm.internal.Ref

/**
 * Collects the building data, the floors and the auxiliary files reported by the core.
 */
internal class BuildingLoader(
        private val buildingId: Ref.ObjectRef<String?>,
        private val buildingName: Ref.ObjectRef<String?>,
        private val revision: Ref.IntRef,
        private val address: Ref.ObjectRef<String?>,
        private val description: Ref.ObjectRef<String?>,
        private val floors: ArrayList<Floor>,
        private val auxiliaryFiles: ArrayList<AuxFileInfo>
) : SelroLixCore.BuildingCallback {

    /**
     * Stores the building data in the given references; the floor count is not used.
     */
    override fun loadBuilding(
        buildingId: String,
        buildingName: String,
        revision: Int,
        floorCount: Int,
        address: String?,
        description: String?
    ) {
        // The caller reads these references after the core returns.
        this.buildingId.element = buildingId
        this.buildingName.element = buildingName
        this.revision.element = revision
        this.address.element = address
        this.description.element = description
    }

    /**
     * Each call appends one floor in call order; duplicates are not filtered.
     */
    override fun loadFloor(
        id: String,
        name: String,
        level: Int,
        width: Float,
        height: Float,
        heading: Float,
        quota: Float,
        coordinates: DoubleArray,
        payload: String?,
        payloadFormat: String?) {

        // coordinates needs at least 6 values, and each pair is swapped: [c0..c5] gives (c3,c2),
        // (c1,c0), (c5,c4).
        floors.add(Floor(id, name, level, width, height, heading, quota, Coord2D(coordinates [3], coordinates [2]), Coord2D(coordinates [1], coordinates [0]), Coord2D(coordinates [5], coordinates [4]), payload, payloadFormat))
    }

    override fun requestAuxiliaryFile(type: Int, name: String) {
        // Requests are appended in call order without removing duplicates.
        auxiliaryFiles.add(AuxFileInfo(type, name))
    }
}
