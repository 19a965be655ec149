package com.selrolix.mdk.ar

import com.selrolix.math.Quatf
import com.selrolix.math.Vec3f

    /**
     * Describes the identity, configuration and pose of a marker.
     *
     * @param id            Unique internal marker identifier.
     * @param code          Numeric code tied to the marker family.
     * @param size          Global marker size in meters.
     * @param family        Marker family type.
     * @param position      Position in world space relative to the AR origin.
     * @param quaternion    Orientation in world space relative to the AR origin.
     *
     */
    class MarkerInfo(
        val id: Long,
        val code: Int,
        val size: Float,
        val family: Marker.Family = Marker.Family.Standard41h12,
        val mountType: MountType = MountType.FREE,
        val position: Vec3f? = null,
        val quaternion: Quatf? = null,
        val assets: Array<Catalog.Asset>? = null,
        val locationCode: String? = null,
        val locationId: Long = -1
    ) {
        /**
         * Internal tag size in meters.
         */
        val tagSize: Float
            get() = size * 5f / 9f
    }
