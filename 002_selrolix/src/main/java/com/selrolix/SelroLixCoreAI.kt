/*
 * Exposes a native library to Kotlin as one singleton whose external functions are bound through
 * JNI and return Int values from native code. Array arguments are passed by reference, so native
 * code can write into them.
 */
package com.selrolix

object SelroLixCoreAI {

    init {
        // Runs once, on first access to the object, so the library is loaded before any external
        // call; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("SelroLixCoreAI")
    }

    external fun gipsAiInit(context: Any?, workDir: String?): Int
    external fun gipsAiDispose(): Int
    external fun gipsAiGetAuthenticationKey(requestKey: ByteArray): Int
    external fun gipsAiSetActivationKey(key: ByteArray): Int
    external fun gipsAiGetActivationTime(timeLeft: LongArray): Int
    external fun gipsAiGetLastErrorMessage(): String

    // Location Estimator
    external fun gipsAiLoadLocationEstimator(path: String, modelInfo: IntArray): Int
    external fun gipsAiReleaseLocationEstimator(): Int
    external fun gipsAiRunLocationEstimator(outcome: IntArray, result: DoubleArray): Int

    // Floor Estimator
    external fun gipsAiLoadFloorEstimator(path: String, modelInfo: IntArray): Int
    external fun gipsAiReleaseFloorEstimator(): Int
    external fun gipsAiRunFloorEstimator(level: IntArray, probabilities: FloatArray?): Int

    // Input Data
    external fun gipsAiLoadLoadImageFromBuffer(buffer: ByteArray): Int
    external fun gipsAiLoadImageFromAR(camDataPtr: Long): Int
    external fun gipsAiReadInputData(values: FloatArray): Int
}
