package com.selrolix.math

import kotlin.math.PI

/** Converts degrees to radians. */
fun Float.toRadians(): Float = (this * PI / 180.0).toFloat()
