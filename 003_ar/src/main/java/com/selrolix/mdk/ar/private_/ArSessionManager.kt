/*
 * Wraps a native AR library for an Android app, keeping shared state in one singleton.
 * `initialize` must run first: it records the app's assets, package name, Android ID and a work
 * directory, then initialises the native library with that directory. `startTracking` then runs
 * `runTracking` on its own thread, which passes native camera-frame results to a callback until
 * another thread sets `trackingState` to something other than `TRACKING`. Every native result code
 * goes through `checkResult`, which turns a failure into an exception. `checkAvailability` is
 * separate and only asks ARCore whether the device is supported.
 */
package com.selrolix.mdk.ar.private_

import android.content.Context
import android.content.res.AssetManager
import android.provider.Settings
import com.selrolix.SelroLixCoreAR
import com.selrolix.SelroLixException
import com.selrolix.mdk.ar.ARException
import com.selrolix.mdk.ar.Availability
import com.selrolix.mdk.ar.TrackingState
import com.google.ar.core.ArCoreApk
import java.io.File
import kotlinx.coroutines.suspendCancellableCoroutine

object ArSessionManager {
    val platformName: String = "android"
    lateinit var workDir: File
    lateinit var assets: AssetManager

    lateinit var packageName: String
    lateinit var androidId: String

    // Session management
    var trackingThread: Thread? = null
    // Volatile, so the tracking thread sees a stop set by another thread.
    @Volatile var trackingState: TrackingState = TrackingState.STOPPED

    // Non-zero native result codes carry the domain in the upper 16 bits and the error code in the lower 16 bits
    fun checkResult(code: Int) {
        // For example, code 0x00020005 becomes domain 2 and error 5.
        if (code != 0) throw ARException.Core(code shr 16, code and 0x0FFFF, SelroLixCoreAR.gipsArGetLastErrorMessage())
    }

    suspend fun checkAvailability(context: Any?) : Availability {
        if (context is Context) {
            // The callback-based ARCore check is bridged into this suspend function through the
            // continuation given to `AvailabilityResultConsumer`.
            val arCoreAvailability = suspendCancellableCoroutine<ArCoreApk.Availability> { continuation ->
                ArCoreApk.getInstance().checkAvailabilityAsync(context, AvailabilityResultConsumer(continuation))
            }

            // The `when` covers every ARCore value, so no else branch is needed.
            return when (arCoreAvailability) {
                ArCoreApk.Availability.UNKNOWN_ERROR -> Availability.ARCORE_UNKNOWN_ERROR
                ArCoreApk.Availability.UNKNOWN_CHECKING -> Availability.ARCORE_UNKNOWN_CHECKING
                ArCoreApk.Availability.UNKNOWN_TIMED_OUT -> Availability.ARCORE_UNKNOWN_TIMED_OUT
                ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE -> Availability.ARCORE_UNSUPPORTED_DEVICE_NOT_CAPABLE
                ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED -> Availability.ARCORE_SUPPORTED_NOT_INSTALLED
                ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD -> Availability.ARCORE_SUPPORTED_APK_TOO_OLD
                ArCoreApk.Availability.SUPPORTED_INSTALLED -> Availability.ARCORE_SUPPORTED_INSTALLED
            }
        } else {
            throw SelroLixException.InvalidContext()
        }
    }

    /**
     * Throws if `initialize` has not yet assigned the lateinit `workDir`.
     */
    fun getWorkDirPath(): String {
        return workDir.path
    }

    fun initialize(context: Any?) {
        if (context is Context) {
            assets = context.assets
            packageName = context.packageName
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            // The directory is created before its path is handed to the native init below.
            workDir = File(context.getExternalFilesDir(null), "gipsmdk")
            if (!workDir.exists()) {
                workDir.mkdirs()
            }

            checkResult(SelroLixCoreAR.gipsArInit(context, workDir.path))
        } else {
            throw SelroLixException.InvalidContext()
        }
    }

    /**
     * The four arrays are allocated once and refilled on every frame, so the callback gets the
     * same instances each time and must copy any values it keeps.
     */
    fun runTracking(secure: Boolean, supervised: Boolean, trackingCode: IntArray, sleepMillis: Int, callback: (Long, IntArray, FloatArray, FloatArray) -> Unit) {
        val tsArray = LongArray(1)
        val resultArray = IntArray(7)
        val pose = FloatArray(7)
        val covariance = FloatArray(7)

        checkResult(SelroLixCoreAR.gipsArBeginContext())

        // The context is ended however the loop ends, so a later start can open it again.
        try {
            while (trackingState == TrackingState.TRACKING) {
                // `trackingCode[0]` is read anew on each frame, so the caller can change it while
                // tracking runs.
                checkResult(SelroLixCoreAR.gipsArProcessCameraFrame(tsArray, resultArray, pose, covariance, secure, supervised, trackingCode[0]))

                // Results of -100 or higher reach the callback, while -101 or lower are dropped;
                // both paths sleep for the same time.
                if (resultArray[0] >= -100) {
                    callback(tsArray[0], resultArray, pose, covariance)
                    Thread.sleep(sleepMillis.toLong())
                } else {
                    Thread.sleep(sleepMillis.toLong())
                }
            }

            // Report the final tracking state once the loop ends
            resultArray[0] = trackingState.value
            callback(tsArray[0], resultArray, pose, covariance)
        } finally {
            checkResult(SelroLixCoreAR.gipsArEndContext())
        }
    }

    fun startTracking(secure: Boolean, supervised: Boolean, trackingCode: IntArray, callback: (Long, IntArray, FloatArray, FloatArray) -> Unit) {
        trackingState = TrackingState.TRACKING
        // The state is set before the thread starts, so the loop's first check passes; a second
        // call replaces `trackingThread` without stopping the earlier thread.
        trackingThread = Thread({runTracking(secure, supervised, trackingCode, 100, callback)}, "GIPS-AR").apply { start() }
    }
}
