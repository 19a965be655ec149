// Stand-in for the native AR library (libSelroLixCoreAR), for tests only: a Robolectric shadow that
// serves every gipsAr* entry point of com.selrolix.SelroLixCoreAR in plain Kotlin, playing camera
// frames from a JSON file the test names. It makes no key: it refuses every activation key and
// reports activation time 0.
package com.selrolix.stub.ar

import com.selrolix.SelroLixCoreAR
import java.io.File
import java.security.SecureRandom
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric shadow of [SelroLixCoreAR] (`shadows=com.selrolix.stub.ar.ShadowSelroLixCoreAR`,
 * `instrumentedPackages=com.selrolix.SelroLixCore`). State is static and cleared by gipsArInit.
 *
 * Frames: [frames] names a JSON file, read when a tracking context begins (gipsArBeginContext):
 * ```
 * { "texture": 9,
 *   "frames": [ { "ts": 1000, "state": 0, "pose": [0,0,0,1, 0,1.5,0], "image": 41,
 *                 "marker": { "code": 17, "pose": [0,0,0,1, 0,1.5,-3] } } ] }
 * ```
 * ts: frame time; state: tracking state code (0 tracking, 1 paused, 2 stopped); pose: camera pose
 * in the AR frame, quaternion x, y, z, w then position x, y, z (metres, y up); image (optional):
 * handle of the camera image; marker (optional): a tag in view, its pose in the AR frame (its
 * normal is its z axis); texture: GL texture name the camera is drawn into.
 *
 * gipsArProcessCameraFrame plays one frame per call; once they are all played it answers
 * result[0] = -101 (no frame). result: [0] state; [1] 1 when the frame has an image and
 * trackingCode != 0 (a copy was asked for); [2] 0 no tag, 1 detected,
 * 2 attached; [3] tag code or -1; [4] 1 while a tag is attached (hooked up); [5], [6] 0.
 * Hooked up, the pose is given in the world frame of the last attached tag: W * T^-1 * P, with T
 * the tag's AR pose when attached and W its world pose (gipsArSetMarkerWorldPose; identity if
 * none; NaN quaternion slots keep T's rotation).
 * gipsArGetFrameDataInt (context open): key 4 texture, key 1 image handle of the last copied frame.
 * gipsArAttachMarker (tag in view): result[0] = -1 (skipped) when a VERTICAL (1) tag's normal
 * leans out of the horizontal plane by more than the vertical threshold, or a HORIZONTAL (2) tag's
 * normal is further from up than the horizontal threshold (degrees, gipsArSetMountingThresholds,
 * default 90); else 2 (attaching) until `count` calls in a row saw it move less than `movement`
 * metres (gipsArSetRefining, default 1 and any), then 3 (completed), result[1] = new attach id.
 * gipsArDiscardMarker(code): the code's attachment is dropped; the tag is seen, and can be attached, again.
 * Status: 0, or (type shl 16) or 1: type 1 invalid argument, 2 wrong state (not initialized, no
 * context, tag not in view), 3 activation refused; text in gipsArGetLastErrorMessage().
 */
@Implements(SelroLixCoreAR::class)
class ShadowSelroLixCoreAR {
    @Implementation fun gipsArInit(context: Any?, workDir: String?): Int = call(needInit = false) {
        if (workDir.isNullOrEmpty()) fail(1, "gipsArInit: no work directory")
        clear(); root = workDir
    }
    @Implementation fun gipsArDispose(): Int = call { clear() }
    @Implementation fun gipsArGetLastErrorMessage(): String = synchronized(lock) { lastError }
    @Implementation fun gipsArGetAuthenticationKey(requestKey: ByteArray): Int = call { SecureRandom().nextBytes(requestKey) }
    @Implementation fun gipsArSetActivationKey(key: ByteArray): Int =
        call { fail(3, "activation refused: the stand-in accepts no activation key") }
    @Implementation fun gipsArGetActivationTime(time: LongArray): Int = call { time[0] = 0L }

    @Implementation fun gipsArBeginContext(): Int = call {
        if (source != null) fail(2, "tracking context already open")
        val file = frames ?: fail(2, "no camera frames: set ShadowSelroLixCoreAR.frames")
        source = json.decodeFromString<Source>(file.readText()); next = 0; current = null; image = 0
    }
    @Implementation fun gipsArEndContext(): Int = call { context(); source = null }

    @Implementation fun gipsArProcessCameraFrame(
        ts: LongArray, result: IntArray, pose: FloatArray, covariance: FloatArray,
        secure: Boolean, supervised: Boolean, trackingCode: Int
    ): Int = call {
        val all = context().frames
        result.fill(0)
        if (next >= all.size) { result[0] = -101; return@call }
        val f = all[next++]
        current = f
        ts[0] = f.ts
        result[0] = f.state
        if (f.image != 0 && trackingCode != 0) { image = f.image; result[1] = 1 }
        val tag = f.marker
        result[2] = if (tag == null) 0 else if (attached.any { it.code == tag.code }) 2 else 1
        result[3] = tag?.code ?: -1
        val hook = attached.lastOrNull()
        if (hook != null) result[4] = 1
        (if (hook == null) f.pose else mul(mul(hook.world, inv(hook.tag)), f.pose)).copyInto(pose)
    }

    @Implementation fun gipsArGetFrameDataInt(value: IntArray, key: Int): Int = call {
        value[0] = when (key) { 4 -> context().texture; 1 -> { context(); image }; else -> fail(1, "unknown frame data key $key") }
    }

    @Implementation fun gipsArSetMountingThresholds(vertical: Float, horizontal: Float): Int = call {
        Companion.vertical = vertical; Companion.horizontal = horizontal
    }
    @Implementation fun gipsArSetRefining(count: Int, movement: Float): Int = call {
        if (count < 1) fail(1, "refining count below 1")
        refineCount = count; refineMovement = movement
    }

    @Implementation fun gipsArAttachMarker(result: LongArray, code: Int, tagSize: Float, family: Int, mountType: Int): Int = call {
        val t = current?.marker?.takeIf { it.code == code }?.pose ?: fail(2, "marker $code not in view")
        val fromUp = Math.toDegrees(acos(abs(rot(t, 0f, 0f, 1f)[1]).coerceAtMost(1f).toDouble()))
        if ((mountType == 1 && 90 - fromUp > vertical) || (mountType == 2 && fromUp > horizontal)) { result[0] = -1; return@call }
        val last = refineAt
        refineSeen = if (code == refineCode && last != null && dist(last, t) < refineMovement) refineSeen + 1 else 1
        refineCode = code; refineAt = t
        if (refineSeen < refineCount) { result[0] = 2; return@call }
        refineCode = -1
        attached += Attachment(++lastId, code, t)
        result[0] = 3; result[1] = lastId
    }
    @Implementation fun gipsArDiscardMarker(markerId: Int): Int = call {
        attached.removeAll { it.code == markerId }
    }
    @Implementation fun gipsArSetMarkerWorldPose(attachId: Long, pose: FloatArray): Int = call {
        val a = attached.firstOrNull { it.id == attachId } ?: fail(1, "unknown attach id $attachId")
        a.world = if (pose[0].isNaN()) a.tag.copyOfRange(0, 4) + pose.copyOfRange(4, 7) else pose.copyOf()
    }

    @Serializable private class Tag(val code: Int, val pose: FloatArray)
    @Serializable private class Frame(val ts: Long, val state: Int = 0, val pose: FloatArray, val image: Int = 0, val marker: Tag? = null)
    @Serializable private class Source(val texture: Int = 0, val frames: List<Frame>)
    private class Attachment(val id: Long, val code: Int, val tag: FloatArray, var world: FloatArray = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f))
    private class Failure(val type: Int, message: String) : Exception(message)

    companion object {
        /** The frames file (format above), named by the test before tracking starts. */
        @JvmStatic var frames: File? = null

        private val json = Json { ignoreUnknownKeys = true }
        private val lock = Any()
        private var lastError = ""
        private var root: String? = null
        private var source: Source? = null
        private var next = 0
        private var current: Frame? = null
        private var image = 0
        private var vertical = 90f
        private var horizontal = 90f
        private var refineCount = 1
        private var refineMovement = Float.MAX_VALUE
        private var refineCode = -1
        private var refineSeen = 0
        private var refineAt: FloatArray? = null
        private var lastId = 0L
        private val attached = mutableListOf<Attachment>()

        private fun clear() {
            root = null; source = null; current = null; image = 0; vertical = 90f; horizontal = 90f
            refineCount = 1; refineMovement = Float.MAX_VALUE; refineCode = -1; refineAt = null
            attached.clear()
        }

        private fun fail(type: Int, message: String): Nothing = throw Failure(type, message)
        private fun context(): Source = source ?: fail(2, "no tracking context")

        private inline fun call(needInit: Boolean = true, block: () -> Unit): Int = synchronized(lock) {
            try {
                if (needInit && root == null) fail(2, "not initialized")
                block(); 0
            } catch (e: Failure) {
                lastError = e.message ?: ""; (e.type shl 16) or 1
            }
        }

        /** Poses: quaternion x, y, z, w then position; a * b applies b first. */
        private fun mul(a: FloatArray, b: FloatArray): FloatArray {
            val (ax, ay, az, aw) = a
            val (bx, by, bz, bw) = b
            val p = rot(a, b[4], b[5], b[6])
            return floatArrayOf(
                aw * bx + ax * bw + ay * bz - az * by, aw * by - ax * bz + ay * bw + az * bx,
                aw * bz + ax * by - ay * bx + az * bw, aw * bw - ax * bx - ay * by - az * bz,
                a[4] + p[0], a[5] + p[1], a[6] + p[2]
            )
        }

        private fun inv(a: FloatArray): FloatArray {
            val q = floatArrayOf(-a[0], -a[1], -a[2], a[3])
            return q + rot(q, -a[4], -a[5], -a[6])
        }

        /** v rotated by the quaternion in q[0..3]: v + 2w(u x v) + 2u x (u x v). */
        private fun rot(q: FloatArray, vx: Float, vy: Float, vz: Float): FloatArray {
            val (x, y, z, w) = q
            val cx = y * vz - z * vy; val cy = z * vx - x * vz; val cz = x * vy - y * vx
            return floatArrayOf(
                vx + 2 * (w * cx + y * cz - z * cy), vy + 2 * (w * cy + z * cx - x * cz), vz + 2 * (w * cz + x * cy - y * cx)
            )
        }

        private fun dist(a: FloatArray, b: FloatArray): Float =
            sqrt((a[4] - b[4]) * (a[4] - b[4]) + (a[5] - b[5]) * (a[5] - b[5]) + (a[6] - b[6]) * (a[6] - b[6]))
    }
}
