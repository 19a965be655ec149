/*
 * Abstract AR camera module that turns per-frame results from subclasses into marker callbacks,
 * flow emissions and byte messages for linked modules. Subclasses call detectMarkers with each
 * frame's detection result. It reports detection-state changes, runs any queued attach or discard
 * against the native library, and emits a TrackingUpdate while hooked. firePose and
 * fireCameraImage pack a timestamp, a state and a seven-float pose into reused little-endian
 * buffers and write them to the receivers attached through link; fireCameraImage also runs the
 * one-shot frame callback. camCopy and frameStatePtr are shared with subclasses, and the public
 * native setters first call SelroLixAR.assertInit.
 */
package com.selrolix.mdk.ar

import com.selrolix.SelroLixCoreAR
import com.selrolix.SelroLixException
import com.selrolix.Module
import com.selrolix.Sample
import com.selrolix.math.Quatf
import com.selrolix.math.Trans3f
import com.selrolix.math.Vec3f
import com.selrolix.mdk.ar.private_.ArSessionManager
import com.selrolix.util.readIntLE
import com.selrolix.util.readLongLE
import com.selrolix.util.toByteArrayLE
import com.selrolix.util.writeFloatArrayLE
import com.selrolix.util.writeIntLE
import com.selrolix.util.writeLongLE

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

public abstract class CameraSession : Module
{
    public companion object {
        /**
         * Returned by port.read for type 0 and passed as the id on every write to linked modules;
         * link in turn inspects only the low 16 bits of a peer's id.
         */
        public const val MODULE_ID:Long = 0x10002

        public const val ST_TRACKING_STATE:Int = 0
        public const val ST_CAM_UPDATED:Int    = 1
        public const val ST_DETECT_STATE:Int   = 2
        public const val ST_MARKER_ID:Int      = 3
        public const val ST_HOOK_STATE:Int     = 4
        public const val ST_HOOK_1:Int         = 5
        public const val ST_HOOK_2:Int         = 6

        internal var prepared:Boolean      = false
        /**
         * Stamped into every Marker built when an attach completes.
         */
        internal var lastSessionId:Int     = 0

        /**
         * Fills the four quaternion slots with NaN, in place of a rotation.
         */
        private fun invalidatePose(fs: FloatArray): Unit {
            fs[0] = Float.NaN
            fs[1] = Float.NaN
            fs[2] = Float.NaN
            fs[3] = Float.NaN
            return
        }

        /**
         * Uses the same seven-float layout that detectMarkers reads from worldPose: quaternion
         * values in slots 0-3, position in 4-6; a native error surfaces through checkResult.
         */
        private fun setMarkerWorldPose(attachId: Long, position: Vec3f, quaternion: Quatf?) {
            val fs = FloatArray(7)
            if (quaternion != null) {
                fs[0] = quaternion.values[0]
                fs[1] = quaternion.values[1]
                fs[2] = quaternion.values[2]
                fs[3] = quaternion.values[3]
            } else {
                invalidatePose(fs)
            }
            fs[4] = position.values[0]
            fs[5] = position.values[1]
            fs[6] = position.values[2]
            ArSessionManager.checkResult(SelroLixCoreAR.gipsArSetMarkerWorldPose(attachId, fs))
        }
    }

    // -------------------------------------------------------------------------------------------

    protected val mutableTrackingState:MutableStateFlow<TrackingState> =
        MutableStateFlow(TrackingState.STOPPED)

    // Starts as STOPPED; nothing in this class changes it, so subclasses drive it through
    // mutableTrackingState.
    public val trackingState:StateFlow<TrackingState> =
        mutableTrackingState.asStateFlow()

    // A one-slot buffer with DROP_OLDEST means tryEmit never fails or suspends; a slow collector
    // skips older updates and sees the newest.
    protected val mutableTrackingUpdates:MutableSharedFlow<TrackingUpdate> =
        MutableSharedFlow(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    public val trackingUpdates:SharedFlow<TrackingUpdate> =
        mutableTrackingUpdates.asSharedFlow()

    // Same buffering as the tracking updates; only subclasses emit here.
    protected val mutableRawPoses:MutableSharedFlow<Sample<Trans3f>> =
        MutableSharedFlow(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    public val rawPoses:SharedFlow<Sample<Trans3f>> =
        mutableRawPoses.asSharedFlow()

    // -------------------------------------------------------------------------------------------

    public var minDesiredFrameWidth: Int = 0

    public var minDesiredFrameHeight: Int = 0

    // Filled by gipsArAttachMarker: slot 0 is a status (negative means skipped, otherwise parsed
    // as a DetectionState), and slot 1 is the native marker id.
    private val attachResult: LongArray = LongArray(2)
    // -1 means none. Only one id is held, so a later discardMarker replaces it; it is cleared once
    // the marker is discarded.
    private var discardedMarkerId: Int = -1
    // Holds one marker; a later attachMarker replaces it, and it is cleared only when an attach
    // completes.
    private var pendingMarker: MarkerInfo? = null

    // The last state passed to markerCallback for the frame's detection, or ATTACHED after a
    // completed attach.
    private var detectionState:DetectionState =
        DetectionState.NO_MARKER
    // Deduplicates attach-progress states; it is reset to NO_MARKER on every frame that is not
    // DETECTED.
    private var lastDetectionState:DetectionState =
        DetectionState.NO_MARKER

    // 8 bytes of timestamp, 4 of state, then 28 for seven floats: 8 + 4 + 28 = 40.
    private val poseBuffer = ByteArray(40)
    // 8 bytes of timestamp, 8 of frameStatePtr[1], then 28 for seven floats: 44.
    private val cameraImageBuffer = ByteArray(44)

    // Set by link when the peer id's low 16 bits equal 1; imageReceiver is set when they equal 3.
    private var poseReceiver: Module? = null
    private var imageReceiver: Module? = null

    public abstract fun prepare(context: Any? = null)

    public abstract fun dispose()

    // Replaces any earlier callback; unlike the frame callback, it stays until replaced.
    public fun requestMarkers(callback:(DetectionState, Int, Marker?) -> Unit)
    {
        SelroLixAR.assertInit()

        markerCallback = callback
    }

    // Sets both bits of camCopy[0], while the mono variant sets only the low bit; the callback
    // runs once, on the next fireCameraImage.
    public fun requestCameraFrame(callback:(CameraFrameReader) -> Unit)
    {
        SelroLixAR.assertInit()

        if (!SelroLixAR.hasFlag(1))
            throw SelroLixException.InvalidLicense()

        cameraFrameCallback = callback
        camCopy[0] = 0b11
    }

    public fun requestCameraFrameMono(callback:(CameraFrameReader) -> Unit)
    {
        SelroLixAR.assertInit()

        if (!SelroLixAR.hasFlag(1))
            throw SelroLixException.InvalidLicense()

        cameraFrameCallback = callback
        camCopy[0] = 0b01 // mono request
    }

    // Makes no native call and no init check; the attach happens in detectMarkers on a DETECTED
    // frame whose marker id equals markerInfo.code.
    public fun attachMarker(markerInfo: MarkerInfo)
    {
        pendingMarker = markerInfo
    }

    // Likewise deferred to the next DETECTED frame carrying this id.
    public fun discardMarker(markerId:Int)
    {
        discardedMarkerId = markerId
    }

    // Frame-data selector 4 fills the single int; a native failure goes through checkResult.
    public fun getCameraTextureId(): Int
    {
        SelroLixAR.assertInit()

        val buffer = IntArray(1)
        buffer[0] = 0
        ArSessionManager.checkResult(SelroLixCoreAR.gipsArGetFrameDataInt(buffer, 4))

        return buffer[0]
    }

    public fun setMarkerMountingThresholds(vertical:Float, horizontal:Float)
    {
        SelroLixAR.assertInit()

        ArSessionManager.checkResult(SelroLixCoreAR.gipsArSetMountingThresholds(vertical, horizontal))
    }

    public fun setMarkerRefining(count:Int, movement:Float)
    {
        SelroLixAR.assertInit()

        ArSessionManager.checkResult(SelroLixCoreAR.gipsArSetRefining(count, movement))
    }

    // -------------------------------------------------------------------------------------------

    protected var markerCallback: ((DetectionState, Int, Marker?) -> Unit)? = null

    private var cameraFrameCallback: ((CameraFrameReader) -> Unit)? = null
    private val cameraFrameReaderLazy = lazy { CameraFrameReader() }

    protected val camCopy:IntArray =
        intArrayOf(0)

    protected val frameStatePtr:LongArray =
        longArrayOf(0, 0, 0)

    protected var lastTrackingState:TrackingState = TrackingState.TRACKING

    // -------------------------------------------------------------------------------------------

    override val port: Module.Port = object : Module.Port
    {
        // Answers only type 0, with MODULE_ID as 8 little-endian bytes, which is how link
        // identifies peers.
        override fun read(
                caller:Any,
                id: Long,
                type: Int
        ): ByteArray {
            if (type == 0) return MODULE_ID.toByteArrayLE()

            throw SelroLixException.Module.Error("Unknown type")
        }

        // Type 0 lets a peer overwrite camCopy[0] from the first four little-endian bytes, the
        // same flag the frame request methods set.
        override fun write(
            caller:Any,
            id: Long,
            type: Int,
            data: ByteArray
        ) {
            if (type == 0) {
                camCopy[0] = data.readIntLE(0)
                return
            }

            throw SelroLixException.Module.Error("Unknown type")
        }
    }

    // The low 16 bits of the peer's id pick the slot, e.g. 0x10001 gives 1, the pose receiver. The
    // peer gets a type -1 write before being stored, each slot takes one module (else
    // AlreadyLinked), and any other kind throws NotAllowed.
    public fun link(module: Module)
    {
        val moduleId = module.port.read(this, MODULE_ID, 0).readLongLE(0)

        val poseReturnType = 1
        if ((moduleId and 0xFFFF) == poseReturnType.toLong())
        {
            if (poseReceiver != null) throw SelroLixException.Module.AlreadyLinked()

            module.port.write(this, MODULE_ID, -1, 0xDEADBEEFuL.toByteArrayLE())
            poseReceiver = module
            return
        }

        val imageReturnType = 3
        if ((moduleId and 0xFFFF) == imageReturnType.toLong())
        {
            if (imageReceiver != null) throw SelroLixException.Module.AlreadyLinked()

            module.port.write(this, MODULE_ID, -1, 0xDEADBEEFuL.toByteArrayLE())
            imageReceiver = module
            return
        }

        throw SelroLixException.Module.NotAllowed()
    }

    // Mirrors link with a type -2 write; throws NotLinked when the slot holds a different module
    // or none.
    public fun unlink(module: Module)
    {
        val moduleId = module.port.read(this, MODULE_ID, 0).readLongLE(0)

        val poseReturnType = 1
        if ((moduleId and 0xFFFF) == poseReturnType.toLong())
        {
            if (poseReceiver == module)
            {
                module.port.write(this, MODULE_ID, -2, 0xDEADBEEFuL.toByteArrayLE())
                poseReceiver = null
            }
            else throw SelroLixException.Module.NotLinked()
            return
        }

        val imageReturnType = 3
        if ((moduleId and 0xFFFF) == imageReturnType.toLong())
        {
            if (imageReceiver == module) {
                module.port.write(this, MODULE_ID, -2, 0xDEADBEEFuL.toByteArrayLE())
                imageReceiver = null
            }
            else throw SelroLixException.Module.NotLinked()
            return
        }

        throw SelroLixException.Module.NotAllowed()
    }

    // The image receiver is dropped before the pose receiver; each goes through unlink, so each
    // peer gets its -2 write.
    public fun unlinkAll()
    {
        if (null != imageReceiver) unlink(imageReceiver!!)
        if (null != poseReceiver) unlink(poseReceiver!!)
    }

    private val cameraFrameReader: CameraFrameReader
        get() = cameraFrameReaderLazy.value

    protected fun detectMarkers(
        timestamp:Long,
        detectionState: DetectionState,
        markerId: Int,
        hookState: HookState,
        worldPose:FloatArray,
        localize: Boolean)
    {
        // Only changes are reported, and with a null marker.
        if (this.detectionState != detectionState) {
            markerCallback?.invoke(detectionState, markerId, null)
            this.detectionState = detectionState
        }

        if (detectionState == DetectionState.DETECTED) {
            // The discard check runs first, so if the same id is both discarded and pending, the
            // discard wins and the pending marker stays. A discard is done once, as an attach is,
            // so the id can be attached again later.
            if (discardedMarkerId == markerId) {
                ArSessionManager.checkResult(SelroLixCoreAR.gipsArDiscardMarker(markerId))
                discardedMarkerId = -1
            } else if (pendingMarker != null) {
                val markerInfo = pendingMarker!!
                // A pending marker with a different code stays queued for a later frame.
                if (markerInfo.code == markerId) {
                    ArSessionManager.checkResult(
                        SelroLixCoreAR.gipsArAttachMarker(
                            attachResult,
                            markerInfo.code,
                            markerInfo.tagSize,
                            markerInfo.family.value,
                            markerInfo.mountType.value
                        )
                    )
                    val result = attachResult[0]

                    // On a negative status the pending marker is kept, so the attach is retried on
                    // the next DETECTED frame for this id.
                    if (result >= 0) {
                        val cameraMarkerState = DetectionState.parse(result.toInt())
                        val nativeMarkerId = attachResult[1]

                        if (cameraMarkerState == DetectionState.ATTACH_COMPLETED) {
                            // The world pose is sent only when localize is set and a position is
                            // given; a null quaternion is sent as NaN.
                            if (localize && markerInfo.position != null)
                                setMarkerWorldPose(nativeMarkerId, markerInfo.position, markerInfo.quaternion)

                            val marker = Marker(markerInfo, nativeMarkerId, lastSessionId)
                            markerCallback?.invoke(cameraMarkerState, markerId, marker)
                            // Since ATTACHED differs from DETECTED, the next DETECTED frame counts
                            // as a change and fires the callback again.
                            this.detectionState = DetectionState.ATTACHED
                            pendingMarker = null
                        } else if (cameraMarkerState != lastDetectionState) {
                            markerCallback?.invoke(cameraMarkerState, markerId, null)
                            lastDetectionState = cameraMarkerState
                        }
                    } else {
                        println("GIPSAR SKIPPED ${attachResult[0]}")
                    }
                } else println("GIPSAR DIFFERENT ID")
            }
        } else
            lastDetectionState = DetectionState.NO_MARKER

        if (hookState != HookState.NOT_HOOKED_UP)
        {
            // worldPose uses the layout of setMarkerWorldPose; the emitted state is always
            // TRACKING, whatever trackingState holds.
            val (location, quaternion) = Vec3f(worldPose[4], worldPose[5], worldPose[6]) to
                Quatf(worldPose[0], worldPose[1], worldPose[2], worldPose[3])

            mutableTrackingUpdates.tryEmit(
                TrackingUpdate(
                    trackingState = TrackingState.TRACKING,
                    hookState = hookState,
                    timestamp = timestamp,
                    position = location,
                    quaternion = quaternion
                )
            )
        }
    }

    // Pose receivers get the buffer as type 0 and image receivers as type 1. The same array is
    // overwritten on each call, so a receiver that keeps it sees later frames' data.
    protected fun firePose(
        timestamp: Long,
        state:TrackingState,
        pose: FloatArray)
    {
        poseBuffer.writeLongLE(0, timestamp)
        poseBuffer.writeIntLE(8, state.value)
        poseBuffer.writeFloatArrayLE(12, pose)

        if (null != poseReceiver)
            poseReceiver!!.port.write(
                this,
                MODULE_ID,
                0,
                poseBuffer
            )

        if (null != imageReceiver)
            imageReceiver!!.port.write(
                this,
                MODULE_ID,
                1,
                poseBuffer
            )
    }

    // Sent as type 0 to the image receiver only, carrying frameStatePtr[1] at offset 8.
    protected fun fireCameraImage(timestamp:Long, pose:FloatArray)
    {
        cameraImageBuffer.writeLongLE(0, timestamp)
        cameraImageBuffer.writeLongLE(8, frameStatePtr[1])
        cameraImageBuffer.writeFloatArrayLE(16, pose)

        if (null != imageReceiver)
            imageReceiver!!.port.write(
                this,
                MODULE_ID,
                0,
                cameraImageBuffer
            )

        // the callback is one-shot: cleared before it runs so it may request a new frame
        val callback = cameraFrameCallback
        if (callback != null) {
            cameraFrameCallback = null
            // The reader is created lazily on first use and shared by all calls.
            callback.invoke(cameraFrameReader)
        }
    }
}
