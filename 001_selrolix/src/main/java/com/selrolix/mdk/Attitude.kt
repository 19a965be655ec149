/*
 * Read-only holder for a heading, its accuracy and a quaternion.
 */
package com.selrolix.mdk

class Attitude constructor(val heading: Float,
                           val headingAccuracy: Float,
                           val quaternion: FloatArray)
