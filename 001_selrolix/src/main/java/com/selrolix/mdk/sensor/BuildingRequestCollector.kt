package com.selrolix.mdk.sensor

import com.selrolix.SelroLixCore
import kotlin.jvm.internal.Ref

internal class BuildingRequestCollector(
    val x: Ref.IntRef,
    val y: Ref.IntRef,
    val z: Ref.IntRef,
    val layer: Ref.IntRef,
    val buildingRequests: ArrayList<String>,
    val auxiliaryFiles: ArrayList<AuxFileInfo>
) : SelroLixCore.TileCallback {
    /**
     * Each call overwrites all four refs, so only the last tile reported survives.
     */
    override fun loadTile(tileZ: Int, tileX: Int, tileY: Int, tileLayer: Int) {
        x.element = tileX
        y.element = tileY
        z.element = tileZ
        layer.element = tileLayer
    }
    /**
     * Names are appended unfiltered, so duplicates are kept.
     */
    override fun requestBuilding(name: String) {
        buildingRequests.add(name)
    }
    override fun requestAuxiliaryFile(type: Int, name: String) {
        auxiliaryFiles.add(AuxFileInfo(type, name))
    }
}
