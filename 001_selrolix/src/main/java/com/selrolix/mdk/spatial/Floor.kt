package com.selrolix.mdk.spatial

import com.selrolix.geo.Coord2D
import com.selrolix.geo.LocalAffineFrame
import com.selrolix.geo.LocalCoordinateSystem
import com.selrolix.mdk.SpatialManager

/**
 * Floor represents a [Building] floor.
 * It extends a `LocalAffineFrame`.
 * @property id The unique identifier of the [Floor].
 * @property name The name of the [Floor].
 * @property level The level of the [Floor].
 * @property quota The reference quota of the [Floor].
 * @param topLeft The [Coord2D] of the FLOOR OBJECT image top-left point.
 * @param bottomRight The [Coord2D] of the FLOOR OBJECT image bottom-right point.
 * @property payload The payload string for the [Floor]. It is nullable.
 * @property payloadFormat The format of the payload string for the [Floor].
 */
class Floor(
    val id: String,
    val name: String,
    val level: Int,
    width: Float,
    height: Float,
    heading: Float,
    val quota: Float,
    origin: Coord2D,
    topLeft: Coord2D,
    bottomRight: Coord2D,
    val payload: String?,
    val payloadFormat: String?
) : LocalAffineFrame(
    origin = origin,
    p0 = topLeft,
    p2 = bottomRight,
    u = LocalCoordinateSystem.ENU,
    width = width,
    height = height,
    rotation = heading
){

    init {
        // The bounds are evaluated but not enforced.
        val topLeftError = (topLeft.latitude < origin.latitude) or (topLeft.longitude < origin.longitude)
        val bottomRightError = (bottomRight.latitude > origin.latitude) or (bottomRight.longitude > origin.longitude)
    }

    /**
     * This method retrieve the image data of the [Floor].
     * @param fallback Fallback flag forwarded to [SpatialManager].
     * @return The image data in a [ByteArray].
     */
    suspend fun requestImage(fallback: Boolean = true): ByteArray? {
        // Each call issues its own requestFloorImage call, so using both requestImage and
        // requestImageFile for one floor requests the image twice.
        val mediaInfo: SpatialManager.ImageInfo = SpatialManager.requestFloorImage(id, fallback)
        // Null when the returned ImageInfo holds no image bytes; the filename is not consulted
        // here.
        return mediaInfo.imageData
    }

    /**
     * This method retrieve the image file path of the [Floor].
     * @param fallback Fallback flag forwarded to [SpatialManager].
     * @return The image file path location.
     */
    suspend fun requestImageFile(fallback: Boolean = true): String? {
        // Same request as requestImage; only the file path is kept.
        val mediaInfo: SpatialManager.ImageInfo = SpatialManager.requestFloorImage(id, fallback)
        // Null when the returned ImageInfo has no file name, even if image bytes are present.
        return mediaInfo.filename
    }
}
