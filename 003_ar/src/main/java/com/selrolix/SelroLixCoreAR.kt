package com.selrolix

/**
 * Kotlin object holding the JNI bindings of the AR library. Every entry point returns an Int
 * status (0 = ok, else domain in the upper 16 bits and code in the lower 16 bits) unless noted;
 * values come back in the array arguments.
 */
object SelroLixCoreAR {
    init {
        System.loadLibrary("SelroLixCoreAR")
    }

    external fun gipsArInit(context: Any?, workDir: String?): Int
    external fun gipsArDispose(): Int
    external fun gipsArGetAuthenticationKey(requestKey: ByteArray): Int
    external fun gipsArSetActivationKey(key: ByteArray): Int
    external fun gipsArGetActivationTime(time: LongArray): Int
    external fun gipsArGetLastErrorMessage(): String

    // Tracking context, opened and closed on the tracking thread around the frame loop
    external fun gipsArBeginContext(): Int
    external fun gipsArEndContext(): Int

    /**
     * Processes the next camera frame: timestamp in ts[0], result slots as CameraSession.ST_*
     * (result[0] below -100 = no frame), pose as quaternion x, y, z, w then position x, y, z.
     */
    external fun gipsArProcessCameraFrame(
        ts: LongArray, result: IntArray, pose: FloatArray, covariance: FloatArray,
        secure: Boolean, supervised: Boolean, trackingCode: Int
    ): Int

    /** Data of the current frame by key (4 = camera texture name). */
    external fun gipsArGetFrameDataInt(value: IntArray, key: Int): Int

    // Markers
    external fun gipsArSetMountingThresholds(vertical: Float, horizontal: Float): Int
    external fun gipsArSetRefining(count: Int, movement: Float): Int
    external fun gipsArAttachMarker(result: LongArray, code: Int, tagSize: Float, family: Int, mountType: Int): Int
    external fun gipsArDiscardMarker(markerId: Int): Int
    external fun gipsArSetMarkerWorldPose(attachId: Long, pose: FloatArray): Int
}
