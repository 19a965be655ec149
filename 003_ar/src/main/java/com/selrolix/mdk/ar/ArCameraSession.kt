package com.selrolix.mdk.ar

import com.selrolix.SelroLixCoreAR
import com.selrolix.Sample
import com.selrolix.math.Trans3f
import com.selrolix.mdk.ar.private_.ArSessionManager

/**
 * The camera session: [prepare] starts the native per-frame loop (thread "GIPS-AR") and hands
 * each frame to the base class; [dispose] stops it. One session tracks at a time.
 */
class ArCameraSession : CameraSession() {
    override fun prepare(context: Any?) {
        SelroLixAR.assertInit()
        if (prepared) return
        prepared = true
        lastSessionId++

        ArSessionManager.startTracking(false, false, camCopy) { ts, result, pose, _ ->
            val state = TrackingState.parse(result[ST_TRACKING_STATE])
            mutableTrackingState.value = state
            firePose(ts, state, pose)
            // The loop's last call only reports STOPPED; its other slots are stale.
            if (state != TrackingState.STOPPED) {
                mutableRawPoses.tryEmit(Sample(ts, Trans3f.fromPose(pose)))
                if (result[ST_CAM_UPDATED] != 0) {
                    // Frame data key 1 is the handle of the copied camera image.
                    val image = IntArray(1)
                    ArSessionManager.checkResult(SelroLixCoreAR.gipsArGetFrameDataInt(image, 1))
                    frameStatePtr[1] = image[0].toLong()
                    fireCameraImage(ts, pose)
                }
                detectMarkers(ts, DetectionState.parse(result[ST_DETECT_STATE]), result[ST_MARKER_ID],
                    HookState.parse(result[ST_HOOK_STATE]), pose, true)
            }
        }
    }

    override fun dispose() {
        ArSessionManager.trackingState = TrackingState.STOPPED
        ArSessionManager.trackingThread?.join()
        prepared = false
    }
}
