/*
 * Mutable holder for a local tangent plane and a 2D origin, which starts at zero and has no plane
 * until one is assigned.
 */
package com.selrolix.mdk.sensor;

import com.selrolix.geo.LocalTangentPlane;
import com.selrolix.math.Vec2d;

import org.jetbrains.annotations.NotNull;

public final class LocalFrame
{
    public LocalTangentPlane plane;
    @NotNull
    public Vec2d origin = Vec2d.Companion.zero();
}
