package com.selrolix.mdk.ar

import com.selrolix.math.Quatf
import com.selrolix.math.Vec3f

    /**
     * Individual tracking update emitted by the tracking service.
     * This instance describes the local pose of the device with respect to the anchor.
     *
     * @param trackingState The current tracking state associated with this update.
     * @param position Position of the device relative to the anchor.
     * @param quaternion Rotation quaternion from global space to the anchor.
     *
     */
    class TrackingUpdate(
        val trackingState: TrackingState,
        val hookState: HookState,
        val timestamp: Long,
        val position: Vec3f?,
        val quaternion: Quatf?
    )
