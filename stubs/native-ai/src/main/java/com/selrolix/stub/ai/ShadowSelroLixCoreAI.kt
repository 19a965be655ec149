// A stand-in for the native library libSelroLixCoreAI, written for tests: a Robolectric shadow of
// com.selrolix.SelroLixCoreAI that answers from the model files and frames it is given; nothing is canned.
package com.selrolix.stub.ai

import com.selrolix.SelroLixCoreAI
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Serves the `external fun`s of [SelroLixCoreAI] that the SDK calls (enable with
 * `shadows=com.selrolix.stub.ai.ShadowSelroLixCoreAI` and `instrumentedPackages=com.selrolix.SelroLixCore`).
 * Status: 0 = ok, otherwise `(1 shl 16) or 1` with the reason in `gipsAiGetLastErrorMessage`.
 *
 * Licence: `gipsAiGetActivationTime` answers 0 (no activation) and `gipsAiSetActivationKey` refuses
 * every key. `gipsAiGetAuthenticationKey` fills the 64 bytes with the SHA-512 of the work folder
 * given to `gipsAiInit`.
 *
 * Frames: `gipsAiLoadImageFromAR(handle)` loads the frame registered in [frames] under that handle
 * by whoever hands the handles out (the AR part's stand-in, or a test acting as the camera).
 * A frame is its pose (7 floats: quaternion x, y, z, w, then position x, y, z) and its image
 * feature (a word standing for what the image shows).
 *
 * Floor-estimator model, JSON: `{"level": 1, "features": {"<feature>": <floor index>, ...}}`.
 * Loading gives `modelInfo[0]` = level; a run gives the floor index of the loaded frame's feature
 * (an unknown feature is an error).
 *
 * Location-estimator model, JSON: `{"level": 1, "candidates": 1, "references": [{"pose": [7 floats],
 * "longitude": 7.0, "latitude": 46.0, "elevation": 500.0}, ...]}` (elevation optional, NaN when absent;
 * candidates at most the number of references). Loading gives `modelInfo[0]` = level and
 * `modelInfo[4]` = candidates. A run takes the `candidates` references whose positions lie nearest
 * the loaded frame's position, nearest first, each as 8 numbers: probability (its inverse distance
 * over their sum), longitude, latitude, elevation, and the uncertainty d², 0, 0, d² (d = its
 * distance in metres); `outcome[0]` = index of the nearest reference.
 */
@Implements(SelroLixCoreAI::class)
class ShadowSelroLixCoreAI {

    @Serializable
    class FloorModel(val level: Int, val features: Map<String, Int>)

    @Serializable
    class Reference(val pose: FloatArray, val longitude: Double, val latitude: Double, val elevation: Float = Float.NaN)

    @Serializable
    class LocationModel(val level: Int, val candidates: Int = 1, val references: List<Reference>)

    class Frame(val pose: FloatArray, val feature: String)

    companion object {
        /** Frames by the handle the camera passes on. */
        val frames = ConcurrentHashMap<Long, Frame>()

        @Volatile var floorModel: FloorModel? = null
        @Volatile var locationModel: LocationModel? = null
        @Volatile private var image: Frame? = null
        @Volatile private var workDir: String? = null
        @Volatile private var lastError = ""

        private val json = Json { ignoreUnknownKeys = true }

        private fun fail(message: String): Int {
            lastError = message
            return (1 shl 16) or 1
        }
    }

    @Implementation fun gipsAiInit(context: Any?, workDir: String?): Int {
        Companion.workDir = workDir ?: return fail("no work folder")
        return 0
    }

    @Implementation fun gipsAiDispose(): Int {
        workDir = null; floorModel = null; locationModel = null; image = null
        return 0
    }

    @Implementation fun gipsAiGetLastErrorMessage(): String = lastError

    @Implementation fun gipsAiGetAuthenticationKey(requestKey: ByteArray): Int {
        val dir = workDir ?: return fail("not initialized")
        MessageDigest.getInstance("SHA-512").digest(dir.toByteArray()).copyInto(requestKey)
        return 0
    }

    @Implementation fun gipsAiSetActivationKey(key: ByteArray): Int = fail("activation key refused")

    @Implementation fun gipsAiGetActivationTime(timeLeft: LongArray): Int {
        timeLeft[0] = 0
        return 0
    }

    @Implementation fun gipsAiLoadFloorEstimator(path: String, modelInfo: IntArray): Int {
        val model = runCatching { json.decodeFromString<FloorModel>(File(path).readText()) }
            .getOrElse { return fail("floor model $path: $it") }
        floorModel = model
        modelInfo[0] = model.level
        return 0
    }

    @Implementation fun gipsAiReleaseFloorEstimator(): Int {
        floorModel = null
        return 0
    }

    @Implementation fun gipsAiLoadLocationEstimator(path: String, modelInfo: IntArray): Int {
        val model = runCatching { json.decodeFromString<LocationModel>(File(path).readText()) }
            .getOrElse { return fail("location model $path: $it") }
        if (model.candidates !in 1..model.references.size) return fail("location model $path: bad candidates")
        locationModel = model
        modelInfo[0] = model.level
        modelInfo[4] = model.candidates
        return 0
    }

    @Implementation fun gipsAiReleaseLocationEstimator(): Int {
        locationModel = null
        return 0
    }

    @Implementation fun gipsAiLoadImageFromAR(camDataPtr: Long): Int {
        image = frames[camDataPtr] ?: return fail("no frame $camDataPtr")
        return 0
    }

    @Implementation fun gipsAiRunFloorEstimator(level: IntArray, probabilities: FloatArray?): Int {
        val model = floorModel ?: return fail("no floor model")
        val frame = image ?: return fail("no image")
        level[0] = model.features[frame.feature] ?: return fail("unknown feature ${frame.feature}")
        return 0
    }

    @Implementation fun gipsAiRunLocationEstimator(outcome: IntArray, result: DoubleArray): Int {
        val model = locationModel ?: return fail("no location model")
        val frame = image ?: return fail("no image")
        val distances = model.references.map { r ->
            sqrt((4..6).sumOf { i -> ((r.pose[i] - frame.pose[i]) * (r.pose[i] - frame.pose[i])).toDouble() })
        }
        val nearest = distances.indices.sortedBy { distances[it] }.take(model.candidates)
        val weights = nearest.map { 1.0 / maxOf(distances[it], 1e-6) }
        nearest.forEachIndexed { n, i ->
            val r = model.references[i]
            val d2 = distances[i] * distances[i]
            doubleArrayOf(weights[n] / weights.sum(), r.longitude, r.latitude, r.elevation.toDouble(), d2, 0.0, 0.0, d2)
                .copyInto(result, n * 8)
        }
        outcome[0] = nearest.first()
        return 0
    }
}
