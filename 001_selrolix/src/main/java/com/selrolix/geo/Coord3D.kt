package com.selrolix.geo

/**
 * A WGS84 position in degrees with an elevation in metres.
 */
class Coord3D(longitude: Double, latitude: Double, val elevation: Float) : Coord2D(longitude, latitude)
