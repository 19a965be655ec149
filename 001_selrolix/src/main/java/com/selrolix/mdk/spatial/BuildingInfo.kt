package com.selrolix.mdk.spatial

import com.selrolix.mdk.SpatialManager
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Summary information about a [Building].
 * @property id The unique identifier of the [Building].
 * @property name The name of the [Building].
 * @property ready Whether the [Building] mesh is ready.
 * @property latitude The latitude of the [Building].
 * @property longitude The longitude of the [Building].
 * @property floors List of floor references.
 * @property createdAt The creation date and time.
 * @property finalizedAt The finalization date and time.
 */
@Serializable
class BuildingInfo (
    val id: String,
    val name: String,
    val ready: Boolean,
    val latitude: Double,
    val longitude: Double,
    val floors: List<FloorInfo>? = null,
    private val creationTime: String,
    private val finalizationTime: String,
) {

    /**
     * Parsed anew on every read rather than stored. A creationTime that is not a valid ISO-8601
     * instant makes this getter throw IllegalArgumentException. Only the raw strings are
     * serialized, not these Instants.
     */
    val createdAt: Instant get() = Instant.Companion.parse(creationTime)
    /**
     * Same rule as createdAt, applied to finalizationTime.
     */
    val finalizedAt: Instant get() = Instant.Companion.parse(finalizationTime)

    /**
     * This method retrieve the [Building] with the specified resource id.
     * @param fallback Fallback flag forwarded to [SpatialManager].
     * @return The [Building] for the corresponding id.
     */
    suspend fun requestBuilding(fallback: Boolean = true): Building? =
        SpatialManager.requestBuilding(id, fallback)

}
