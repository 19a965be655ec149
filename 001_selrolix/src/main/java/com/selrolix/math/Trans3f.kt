package com.selrolix.math

/**
 * A rigid transform: a rotation then a translation to position.
 */
class Trans3f(val rotation: Quatf, val position: Vec3f) {
    companion object {
        /**
         * Reads a 7-float pose: quaternion x, y, z, w in 0..3 and position in 4..6.
         */
        fun fromPose(pose: FloatArray): Trans3f =
            Trans3f(Quatf(pose[0], pose[1], pose[2], pose[3]), Vec3f(pose[4], pose[5], pose[6]))
    }
}
