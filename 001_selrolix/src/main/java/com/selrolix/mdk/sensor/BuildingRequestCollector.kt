/*
 * Captures what a SelroLixCore tile callback reports: the latest tile's zoom, coordinates and
 * version go into shared IntRef holders, and building and auxiliary-file requests accumulate in
 * caller-owned lists.
 */
package com.selrolix.mdk.sensor

import com.selrolix.SelroLixCore
import kotlin.jvm.internal.Ref

internal class BuildingRequestCollector(
    val x: Ref.IntRef,
    val y: Ref.IntRef,
    val zoom: Ref.IntRef,
    val version: Ref.IntRef,
    val buildingRequests: ArrayList<String>,
    val auxiliaryFiles: ArrayList<AuxFileInfo>
) : SelroLixCore.TileCallback {
    override fun loadTile(tileZoom: Int, tileX: Int, tileY: Int, tileVersion: Int) {
        // Each call overwrites all four holders, so only the last tile reported remains visible.
        x.element = tileX
        y.element = tileY
        zoom.element = tileZoom
        version.element = tileVersion
    }
    override fun requestBuilding(name: String) {
        buildingRequests.add(name)
    }
    override fun requestAuxiliaryFile(type: Int, name: String) {
        auxiliaryFiles.add(AuxFileInfo(type, name))
    }
}
