package com.selrolix.geo

/**
 * A rectangle placed on the map, such as a floor plan: anchored at [origin], spanned by the
 * corners p0 and p2, of the given width and height in metres and turned by rotation degrees, with
 * axes following u. Only the origin is kept; nothing reads the other values yet.
 */
open class LocalAffineFrame(
    val origin: Coord2D,
    p0: Coord2D,
    p2: Coord2D,
    u: LocalCoordinateSystem,
    width: Float,
    height: Float,
    rotation: Float
)
