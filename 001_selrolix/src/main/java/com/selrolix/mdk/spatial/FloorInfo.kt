package com.selrolix.mdk.spatial

import com.selrolix.geo.Coord2D
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.SpatialManager
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Class containing information about a floor.
 *
 * A floor has a name and a unique ID.
 * In addition to the ID and name, a floor object has the following
 * additional information:
 * - an origin coordinate of the floor
 * - a topLeft corner describing the coordinates of the upper left corner of the floor bounding rectangle
 * - a bottomRight corner describing the coordinates of the bottom right corner of the floor bounding rectangle
 * - the creation time of the floor
 *
 * The image of the floor can be requested as raw data or as a file name.
 */
@Serializable
class FloorInfo (
    val id: String,
    val name: String,
    /**
     * Origin coordinate of the floor.
     */
    val origin: Coord2D,
    /**
     * Coordinate of the top left corner of the floor bounding rectangle.
     */
    val topLeft: Coord2D,
    /**
     * Coordinate of the bottom right corner of the floor bounding rectangle.
     */
    val bottomRight: Coord2D,
    private val creationTime: String
) {
    /**
     * Creation date of this floor, parsed from the creation time string.
     */
    @ExperimentalTime
    val createdAt: Instant
        get() = Instant.parse(creationTime)

    /**
     * Listing CancellationException next to MdkException lets Swift and Objective-C callers
     * receive coroutine cancellation as an error; on those platforms an exception not listed here
     * ends the program.
     */
    @Throws(MdkException::class, CancellationException::class)
    suspend fun requestImage(fallback: Boolean = true): ByteArray {
        // Each call makes its own request; only the image bytes of the result are kept.
        return SpatialManager.requestFloorImage(id, fallback).imageData
    }

    @Throws(MdkException::class, CancellationException::class)
    suspend fun requestImageFile(fallback: Boolean = true): String {
        // Same request as requestImage but keeps only the file name, so calling both requests the
        // image twice.
        return SpatialManager.requestFloorImage(id, fallback).filename
    }
}
