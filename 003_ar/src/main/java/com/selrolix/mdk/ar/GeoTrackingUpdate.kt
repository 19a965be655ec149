/*
 * Tracking sample with state, hook state, timestamp, geographic Coord3D location and orientation
 * quaternion.
 */
package com.selrolix.mdk.ar

import com.selrolix.geo.Coord3D
import com.selrolix.math.Quatf

public class GeoTrackingUpdate(
    public val trackingState:TrackingState,
    public val hookState:HookState,
    public val timestamp:Long,
    public val location:Coord3D,
    public val quaternion:Quatf
)
