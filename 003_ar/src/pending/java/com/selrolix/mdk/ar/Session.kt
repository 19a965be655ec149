package com.selrolix.mdk.ar

import com.selrolix.SelroLixCoreAR
import com.selrolix.SelroLixException
import com.selrolix.Module
import com.selrolix.math.Quatf
import com.selrolix.math.Trans3f
import com.selrolix.math.Vec3f
import com.selrolix.mdk.ar.private_.ErrorCheck
import com.selrolix.util.readIntLE
import com.selrolix.util.readLongLE
import com.selrolix.util.readUIntLE
import com.selrolix.util.toByteArrayLE
import com.selrolix.util.writeFloatArrayLE
import com.selrolix.util.writeIntLE
import com.selrolix.util.writeLongLE
import com.selrolix.util.writeUIntLE

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** AR Session class.  */
abstract class Session : Module {

    /** Companion object of the Session class.  */
    companion object {
        /** Session Module unique identifier  */
        const val MODULE_ID = 0x10002L

        /** Data value key: Session state  */
        const val DS_STATE = 0

        /** Data value key: Camera frame update  */
        const val DS_CAM_UPDATED = 1

        /** Data value key: Detection state  */
        const val DS_DETECTION_STATE = 2

        /** Data value key: Marker identifier  */
        const val DS_MARKER_ID = 3

        /** Data value key: Hook state  */
        const val DS_HOOK_STATE = 4

        /** Data value key: Hook data (part 1)  */
        const val DS_HOOK_1 = 5

        /** Data value key: Hook data (part 2)  */
        const val DS_HOOK_2 = 6

        /** Prepared flag  */
        internal var prepared = false

        /** Last session Id  */
        internal var lastSessionId = 0

        /** Creates the camera frame reader  */
        private fun createCameraFrameReader() = CameraFrameReader()

        /** Clear the quaternion part of a pose unsetting its components  */
        private fun resetPose(values: FloatArray) {
            // NaN in all four quaternion slots marks the orientation as unset, so only the
            // position part of the pose is meaningful.
            values[0] = Float.NaN
            values[1] = Float.NaN
            values[2] = Float.NaN
            values[3] = Float.NaN
        }

        /** Set the world pose of a given marker  */
        private fun setMarkerWorldPose(attachId: Long, position: Vec3f, quaternion: Quatf?) {
            // Pose layout is seven floats: quaternion in 0..3, position in 4..6.
            val pose = FloatArray(7)
            if (quaternion != null) {
                pose[0] = quaternion.values[0]
                pose[1] = quaternion.values[1]
                pose[2] = quaternion.values[2]
                pose[3] = quaternion.values[3]
            } else
                resetPose(pose)
            pose[4] = position.values[0]
            pose[5] = position.values[1]
            pose[6] = position.values[2]
            ErrorCheck.defaultError(SelroLixCoreAR.gipsArSetMarkerWorldPose(attachId, pose))
        }
    }

    /** [Module.Port] instance  */
    override val port: Module.Port = object : Module.Port {
        // Type 0 is the identity query that linking modules use; the id is returned as 8
        // little-endian bytes.
        override fun read(caller: Any, id: Long, type: Int): ByteArray {
            if (type == 0)
                return MODULE_ID.toByteArrayLE()
            else
                throw SelroLixException.Module.Error("Unknown type")
        }

        override fun write(caller: Any, id: Long, type: Int, data: ByteArray) {
            if (type == 0)
                // A linked module sets the camera copy mode through type 0, taking the first four
                // bytes as a little-endian int.
                camCopy[0] = data.readIntLE(0)
            else
                throw SelroLixException.Module.Error("Unknown type")
        }
    }

    /** Mutable state flow for central inner use  */
    protected val mutableTrackingState = MutableStateFlow(TrackingState.STOPPED)

    /** Public view of the tracking state flow  */
    val trackingState = mutableTrackingState.asStateFlow()

    /** Mutable shared flow for central inner use  */
    protected val mutableTrackingUpdates = MutableSharedFlow<TrackingUpdate>(0, 1, BufferOverflow.DROP_OLDEST)

    /** Public view of the tracking update flow  */
    val trackingUpdates = mutableTrackingUpdates.asSharedFlow()

    /** Mutable shared flow for central inner use  */
    protected val mutableRawPoses = MutableSharedFlow<Trans3f>(0, 1, BufferOverflow.DROP_OLDEST)

    /** Public view of the raw pose flow  */
    val rawPoses = mutableRawPoses.asSharedFlow()

    /** Attach result: detection state and attach id of the last attached marker  */
    private val markerAttachResult = LongArray(2)

    /** Marker to discard when detected  */
    private var discardedMarkerId = -1

    /** Marker to attach, cleared once attached  */
    private var pendingMarker: MarkerInfo? = null

    /** Detection state (internal)  */
    private var detectionState = DetectionState.NO_MARKER

    /** Detection state to emit (internal)  */
    private var lastDetectionState = DetectionState.NO_MARKER

    /** Pose copy (internal)  */
    private val poseBuffer = ByteArray(32)

    /** Camera frame copy (internal)  */
    private val cameraBuffer = ByteArray(12)

    /** Primary linked module reference  */
    private var primaryModule: Module? = null

    /** Secondary linked module reference  */
    private var secondaryModule: Module? = null

    /** Camera copy mode. Set by camera frame requests and by the linked module.  */
    protected val camCopy = intArrayOf(0)

    /** Frame state ptr.  */
    protected val frameStatePtr = longArrayOf(0, 0, 0)

    /** Last tracking state.  */
    protected var lastTrackingState = TrackingState.TRACKING

    /** Optional callback to inform markers detection state.  */
    protected var markerCallback: ((detectionState: DetectionState, markerId: Int, marker: Marker?) -> Unit)? = null
        get() = field
        set(value) {
            field = value
        }

    /** Optional callback to receive camera frames.  */
    private var cameraFrameCallback: ((cameraFrame: CameraFrameReader) -> Unit)? = null
        get() = field
        set(value) {
            field = value
        }

    /** Lazily instantiated frame reader.  */
    private val cameraFrameReader: Lazy<CameraFrameReader> = lazy { createCameraFrameReader() }

    /** Main prepare method. Must be called to prepare the session.  */
    @Throws(ARException::class)
    abstract fun prepare(context: Any? = null)

    /** Dispose method. Should be called when closing session.  */
    @Throws(ARException::class)
    abstract fun dispose()


    /** Request a frame for image recognition.
     *
     * @param callback Callback to receive the frame
     * @throws SelroLixException.InvalidLicense If license is invalid for this feature
     */
    @Throws(ARException::class)
    fun requestCameraFrame(callback: (cameraFrame: CameraFrameReader) -> Unit) {
        // Camera frames require license flag 1.
        SelroLixAR.assertInit()
        if (!SelroLixAR.hasFlag(1L))
            throw SelroLixException.InvalidLicense()
        cameraFrameCallback = callback
        // Mode 3 requests a full frame, while mode 1 is used by the mono request.
        camCopy[0] = 3
    }

    /** Request a mono frame for image recognition.
     *
     * @param callback Callback to receive the frame
     * @throws SelroLixException.InvalidLicense If license is invalid for this feature
     */
    @Throws(ARException::class)
    fun requestCameraFrameMono(callback: (cameraFrame: CameraFrameReader) -> Unit) {
        SelroLixAR.assertInit()
        if (!SelroLixAR.hasFlag(1L))
            throw SelroLixException.InvalidLicense()
        cameraFrameCallback = callback
        camCopy[0] = 1
    }

    /** Request information about markers state.
     *
     * @param callback Callback to receive the information
     */
    @Throws(ARException::class)
    fun requestMarkers(callback: (detectionState: DetectionState, markerId: Int, marker: Marker?) -> Unit) {
        SelroLixAR.assertInit()
        this.markerCallback = callback
    }

    /** Attach a marker for tracking.
     *
     * @param markerInfo Information about the marker
     */
    fun attachMarker(markerInfo: MarkerInfo) {
        // Only stored here; the attach call runs later in detectMarkers when a marker with this
        // code is detected.
        pendingMarker = markerInfo
    }

    /** Discard an attached marker.
     *
     * @param markerId Identifier of the marker
     */
    @Throws(ARException::class)
    fun discardMarker(markerId: Int) {
        // Applied when the marker is next detected, not immediately.
        discardedMarkerId = markerId
    }

    /** Get the camera texture identifier.
     *
     * @return Identifier of the texture
     */
    fun getCameraTextureId(): Int {
        SelroLixAR.assertInit()
        val value = intArrayOf(0)
        ErrorCheck.defaultError(SelroLixCoreAR.gipsArGetFrameDataInt(value, 4))
        return value[0]
    }

    /** Set additional parameters used for mounting markers on images.
     *
     * @param vertical Vertical mounting threshold
     * @param horizontal Horizontal mounting threshold
     */
    fun setMarkerMountingThresholds(vertical: Float, horizontal: Float) {
        SelroLixAR.assertInit()
        ErrorCheck.defaultError(SelroLixCoreAR.gipsArSetMountingThresholds(vertical, horizontal))
    }

    /** Set the marker refining behavior.
     *
     * @param count    Number of samples for refining
     * @param movement Movement threshold for refining
     */
    fun setMarkerRefining(count: Int, movement: Float) {
        SelroLixAR.assertInit()
        ErrorCheck.defaultError(SelroLixCoreAR.gipsArSetRefining(count, movement))
    }

    /** Link with a [Module] reference for data exchange.
     *
     * @param module The referenced module [Module]
     * @throws SelroLixException.Module.AlreadyLinked If the referenced module is already linked
     * @throws SelroLixException.Module.NotAllowed If the referenced module is not allowed
     */
    fun link(module: Module) {

        // Only the low 16 bits identify the module kind, so 0x10001 gives 1 and 0x10003 gives 3;
        // any other kind is refused.
        val moduleId = module.port.read(this, MODULE_ID, 0).readLongLE(0) and 0xFFFF
        when (moduleId) {
            1L -> {
                if (primaryModule == null) {
                    // The peer is notified with type -1 before the reference is stored, so a
                    // throwing write leaves the slot empty.
                    module.port.write(this, MODULE_ID, -1, 0xDEADBEEFUL.toByteArrayLE())
                    primaryModule = module
                } else
                    throw SelroLixException.Module.AlreadyLinked()
            }
            3L -> {
                if (secondaryModule == null) {
                    module.port.write(this, MODULE_ID, -1, 0xDEADBEEFUL.toByteArrayLE())
                    secondaryModule = module
                } else
                    throw SelroLixException.Module.AlreadyLinked()
            }
            else -> throw SelroLixException.Module.NotAllowed()
        }
    }

    /** Unlink a linked [Module].
     *
     * @param module The referenced module [Module]
     * @throws SelroLixException.Module.NotLinked If the referenced module is not linked
     * @throws SelroLixException.Module.NotAllowed If the referenced module is not allowed
     */
    fun unlink(module: Module) {
        val moduleId = module.port.read(this, MODULE_ID, 0).readLongLE(0) and 0xFFFF
        when (moduleId) {
            1L -> {
                // Only the module currently held in this slot can be unlinked; any other instance
                // of the same kind throws.
                if (primaryModule == module) {
                    // Type -2 notifies the peer of unlinking, mirroring the -1 sent on link.
                    module.port.write(this, MODULE_ID, -2, 0xDEADBEEFUL.toByteArrayLE())
                    primaryModule = null
                } else
                    throw SelroLixException.Module.NotLinked()
            }
            3L -> {
                if (secondaryModule == module) {
                    module.port.write(this, MODULE_ID, -2, 0xDEADBEEFUL.toByteArrayLE())
                    secondaryModule = null
                } else
                    throw SelroLixException.Module.NotLinked()
            }
            else -> throw SelroLixException.Module.NotAllowed()
        }
    }

    /** Unlinks all the linked modules.  */
    fun unlinkAll() {
        // The secondary is unlinked before the primary; if an unlink throws, the remaining module
        // stays linked.
        secondaryModule?.run { unlink(this) }
        primaryModule?.run { unlink(this) }
    }

    /** Handles a marker detection update and emits the tracking update  */
    protected fun detectMarkers(
        detectionState: DetectionState,
        markerId: Int,
        hookState: HookState,
        worldPose: FloatArray,
        localize: Boolean
    ) {
        // The callback fires only when the detection state changes, and without marker details.
        if (this.detectionState != detectionState) {
            markerCallback?.invoke(detectionState, markerId, null)
            this.detectionState = detectionState
        }

        if (detectionState == DetectionState.DETECTED) {
            // discardedMarkerId starts at -1; once set, the next DETECTED update for that id calls
            // discard and clears it.
            if (this.discardedMarkerId == markerId) {
                ErrorCheck.defaultError(SelroLixCoreAR.gipsArDiscardMarker(markerId))
                this.discardedMarkerId = -1
            } else {
                val marker = this.pendingMarker
                if (marker != null) {
                    // Attaching waits until the pending marker's code is the one detected; other
                    // ids leave it pending.
                    if (marker.code == markerId) {
                        ErrorCheck.defaultError(
                            SelroLixCoreAR.gipsArAttachMarker(
                                this.markerAttachResult,
                                marker.code,
                                marker.tagSize,
                                marker.family.value,
                                marker.mountType.value
                            )
                        )
                        // A negative first slot skips this update and keeps the marker pending, so
                        // attaching is tried again on the next detection.
                        if (this.markerAttachResult[0] >= 0L) {
                            val localState = DetectionState.parse(this.markerAttachResult[0].toInt())
                            val attachId = this.markerAttachResult[1]
                            // The world pose is set only if the marker has a position and localize
                            // is true; a null quaternion is sent as NaN.
                            if (localState === DetectionState.ATTACH_COMPLETED) {
                                marker.position?.run {
                                    if (localize) setMarkerWorldPose(attachId, this, marker.quaternion)
                                }

                                // The marker info is tagged with the last session id.
                                val info = Marker(marker, attachId, lastSessionId)
                                // Ending the marker attach process
                                markerCallback?.invoke(localState, markerId, info)
                                // Storing ATTACHED means the next DETECTED update differs from it
                                // and triggers the change callback again.
                                this.detectionState = DetectionState.ATTACHED
                                // 'Closing' pending attach state
                                pendingMarker = null
                            } else if (localState !== this.lastDetectionState) {
                                markerCallback?.invoke(localState, markerId, null)
                                this.lastDetectionState = localState
                            }
                        } else println("GIPSAR SKIPPED " + this.markerAttachResult[0])
                    } else {
                        println("GIPSAR DIFFERENT ID")
                    }
                }
            }
        } else {
            // Resetting here lets the same intermediate state be reported again after the marker
            // is lost and found.
            this.lastDetectionState = DetectionState.NO_MARKER
        }

        // worldPose must hold at least seven floats; updates are emitted only while hooked up.
        if (hookState != HookState.NOT_HOOKED_UP) {
            // World pose layout: quaternion in 0..3, position in 4..6
            val pose = Pair(
                Vec3f(worldPose[4], worldPose[5], worldPose[6]),
                Quatf(worldPose[0], worldPose[1], worldPose[2], worldPose[3])
            )
            // With one buffered slot and DROP_OLDEST, tryEmit never fails, and slow collectors see
            // only the latest update.
            mutableTrackingUpdates.tryEmit(TrackingUpdate(TrackingState.TRACKING, hookState, pose.first, pose.second))
        }
    }

    /** Fire the pose update by sending a data frame to the primary linked module.  */
    protected fun firePose(state: TrackingState, pose: FloatArray) {
        primaryModule?.run {
            // poseBuffer is 32 bytes: a 4-byte state plus 28 bytes for seven floats, so pose must
            // not hold more than seven.
            poseBuffer.writeIntLE(0, state.value)
            poseBuffer.writeFloatArrayLE(4, pose)
            port.write(this@Session, MODULE_ID, 0, poseBuffer)
        }
    }

    /** Fire the camera image update.  */
    protected fun fireCameraImage() {
        val port = primaryModule?.run { port }

        // The length is read from the primary with type 1; if no primary is linked it falls back
        // to 0.
        val cameraLength = port?.read(this, MODULE_ID, 1)?.readUIntLE(0) ?: 0u
        // cameraBuffer is 12 bytes: a 4-byte unsigned length followed by the 8-byte
        // frameStatePtr[1].
        cameraBuffer.writeUIntLE(0, cameraLength)
        cameraBuffer.writeLongLE(4, frameStatePtr[1])

        secondaryModule?.run { port }?.run {
            write(this@Session, MODULE_ID, 0, cameraBuffer)
        }

        // The frame callback is one-shot. It is cleared before invoking so that a new request made
        // inside the callback stays registered.
        cameraFrameCallback?.let {
            cameraFrameCallback = null
            // The reader is created on first use and the same instance is passed to every later
            // callback.
            it(cameraFrameReader.value)
        }
    }
}
