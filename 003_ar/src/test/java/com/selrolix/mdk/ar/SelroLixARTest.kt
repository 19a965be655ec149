package com.selrolix.mdk.ar

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.geo.Coord2D
import com.selrolix.math.Vec3f
import com.selrolix.mdk.CalibrationType
import com.selrolix.mdk.LocationListener
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.ai.VisualPositioning
import com.selrolix.mdk.ar.DetectionState.ATTACHED
import com.selrolix.mdk.ar.DetectionState.ATTACH_COMPLETED
import com.selrolix.mdk.ar.DetectionState.DETECTED
import com.selrolix.mdk.ar.DetectionState.NO_MARKER
import com.selrolix.mdk.ar.private_.ActivationClient
import com.selrolix.mdk.ar.private_.ArSessionManager
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.spatial.Region
import com.selrolix.stub.ai.ShadowSelroLixCoreAI
import com.selrolix.stub.ar.ShadowSelroLixCoreAR
import com.selrolix.stub.core.ShadowSelroLixCore
import com.selrolix.stub.server.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelroLixARTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val session = ArCameraSession()
    private val region = Region()

    @Before fun device() {
        ShadowSelroLixCore.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c3d9b7f2468")
    }

    /** Behind the licence check (the state a granted init leaves); the AR stand-in plays [frames]. */
    private fun granted(vararg frames: String, flags: Long = 0) {
        ShadowSelroLixCoreAR.frames = tmp.newFile().apply { writeText("""{"texture":9,"frames":[${frames.joinToString(",")}]}""") }
        ArSessionManager.initialize(app)
        SelroLixAR.isInitialized = true
        // settings is private, so reflection sets it. Flags default to 0, which withholds
        // licence-gated features such as the camera frame.
        SelroLixAR::class.java.getDeclaredField("settings").apply { isAccessible = true }.set(null, SelroLixAR.Settings(flags = flags))
    }

    /** Camera at (0, 1.5, z); [tag] seen at (0, 1.5, -3) with rotation [q]. */
    private fun frame(ts: Long, z: Float = 0f, state: Int = 0, image: Int = 0, tag: Int? = null, q: String = "0,0,0,1") =
        """{"ts":$ts,"state":$state,"image":$image,"pose":[0,0,0,1,0,1.5,$z]""" +
            (if (tag == null) "}" else ""","marker":{"code":$tag,"pose":[$q,0,1.5,-3]}}""")

    /**
     * Polls every 20 ms for up to 5 s, then fails with an IllegalStateException reading "timed
     * out".
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @After fun tearDown() {
        // Runs even when a test already disposed the session. dispose only sets the stop state,
        // joins any tracking thread and clears prepared.
        session.dispose()
        SelroLixAR.isInitialized = false
        // Errors from stopLocalization are swallowed, so SelroLix can still be shut down
        // afterwards.
        runBlocking { runCatching { region.stopLocalization() } }
        if (SelroLix.isInitialized) SelroLix.shutdown()
    }

    @Test fun checkAvailabilityFollowsTheDevice() = runBlocking<Unit> {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        // With no camera feature at all, the device is reported not capable.
        assertEquals(Availability.ARCORE_UNSUPPORTED_DEVICE_NOT_CAPABLE, SelroLixAR.checkAvailability(app))
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        pm.installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
        // A camera plus the ARCore package installed gives the supported-and-installed result.
        assertEquals(Availability.ARCORE_SUPPORTED_INSTALLED, SelroLixAR.checkAvailability(app))
    }

    @Test fun initIsRefusedByTheServer() = runBlocking<Unit> {
        val server = StubServer(tmp.newFolder()).start()
        try {
            ActivationClient.server = server.url
            assertFailsWith<SelroLixException.ActivationDenied> { SelroLixAR.init("dev-key", context = app) }
            assertFalse(SelroLixAR.isInitialized)
        } finally {
            server.stop()
        }
    }

    @Test fun mistakesAreReported() = runBlocking<Unit> {
        // Before init, requests and prepare are refused with NotInitialized.
        assertFailsWith<SelroLixException.NotInitialized> { session.requestMarkers { _, _, _ -> } }
        assertFailsWith<SelroLixException.NotInitialized> { session.prepare(app) }
        // A key of "abc" is refused as InvalidArgument rather than reaching a server refusal.
        assertFailsWith<SelroLixException.InvalidArgument> { SelroLixAR.init("abc", context = app) }
        assertFailsWith<SelroLixException.InvalidContext> { SelroLixAR.checkAvailability("no context") }
        // A camera session cannot be linked to another camera session.
        assertFailsWith<SelroLixException.Module.NotAllowed> { session.link(ArCameraSession()) }
        assertFailsWith<SelroLixException.Module.NotLinked> { session.unlink(LocationSession(region)) }
    }

    @Test fun trackingStateAndUpdatesFollowTheFrames() = runBlocking<Unit> {
        // The first frame has state 1 (PAUSED). Tag 17 is seen at 1200, and again at 1300 as the
        // camera moves to z = -1.
        granted(frame(1000, state = 1), frame(1100), frame(1200, tag = 17), frame(1300, -1f, tag = 17), frame(1400, -2f))
        session.attachMarker(MarkerInfo(1, 17, 0.18f, position = Vec3f(10f, 0f, 5f)))
        // UNDISPATCHED starts collecting before prepare, so no update made by the frame loop is
        // missed.
        val update = async(start = UNDISPATCHED) { session.trackingUpdates.first() }
        session.prepare(app)
        withTimeout(5000) { session.trackingState.first { it == TrackingState.TRACKING } }
        val u = withTimeout(5000) { update.await() }
        // Hooked up from the frame after the attach: 2 m in front of the marker at (10, 0, 5)
        assertEquals(1300L, u.timestamp)
        assertEquals(HookState.HOOKED_UP, u.hookState)
        // The camera at z = -1 and the tag at z = -3 share y = 1.5, so the camera is 2 m along z
        // from the tag. In the marker's frame at (10, 0, 5), that gives (10, 0, 5 + 2).
        assertEquals(listOf(10f, 0f, 7f), u.position!!.values.toList())
        assertEquals(listOf(0f, 0f, 0f, 1f), u.quaternion!!.values.toList()) // no orientation given: the sighted one
        session.dispose()
        // After dispose returns, the state has been set to STOPPED.
        assertEquals(TrackingState.STOPPED, session.trackingState.value)
    }

    @Test fun markersAreAttachedAndDiscarded() {
        // Tag 17 appears in two frames, tag 23 in six frames from 1200 to 1700, and frame 1800
        // shows no marker.
        granted(frame(1000, tag = 17), frame(1100, tag = 17), *(12..17).map { frame(it * 100L, tag = 23) }.toTypedArray(), frame(1800))
        val seen = CopyOnWriteArrayList<Triple<DetectionState, Int, Marker?>>()
        session.requestMarkers { state, id, marker -> seen += Triple(state, id, marker) }
        session.attachMarker(MarkerInfo(1, 17, 0.18f))
        // Tag 23 is discarded before it is seen, so it is only reported as detected until
        // attachMarker is called for it.
        session.discardMarker(23)
        session.prepare(app)
        // Three callbacks so far: tag 17 detected and attach-completed, then tag 23 detected.
        until { seen.size == 3 }
        session.attachMarker(MarkerInfo(2, 23, 0.18f)) // discarded once, it can be attached again
        until { seen.size == 5 }
        // Frame 1800 has no marker, which is reported as NO_MARKER with id -1.
        assertEquals(listOf(DETECTED to 17, ATTACH_COMPLETED to 17, DETECTED to 23, ATTACH_COMPLETED to 23, NO_MARKER to -1), seen.map { it.first to it.second })
        // The callback that completes the attach carries the attached Marker with its info.
        assertEquals(17, seen[1].third!!.info.code)
    }

    @Test fun catalogAttachesItsMarkersAndGeoreferencesTracking() = runBlocking<Unit> {
        // then a ceiling tag (HORIZONTAL, in a place with heading 30) at (0, 2.7, -1), its normal down: the camera 1.2 m, then 1.7 m below
        fun below(ts: Long, y: Float) = """{"ts":$ts,"pose":[0,0,0,1,0,$y,-1],"marker":{"code":12,"pose":[0.70710677,0,0,0.70710677,0,2.7,-1]}}"""
        // Tag 17 is seen from z = 0, then from z = -1. After that, ceiling tag 12 is seen with the
        // camera at y = 1.5 and then y = 1.
        granted(frame(1000, tag = 17), frame(1100, -1f, tag = 17), below(1200, 1.5f), below(1300, 1f))
        val file = tmp.newFile("catalog.json").apply {
            // Marker 5 is VERTICAL at the origin. The location with heading 30 holds marker 6,
            // HORIZONTAL, at elevation 3 m.
            writeText("""{"markers":[{"id":5,"code":17,"size":0.18,"mountType":"VERTICAL","location":[9.19,45.46,0],"orientation":[0]}],
                "locations":[{"heading":30,"markers":[{"id":6,"code":12,"size":0.1,"mountType":"HORIZONTAL","location":[9.19,45.46,3],"orientation":[0]}]}]}""")
        }
        // The catalog's reference point is the same longitude and latitude as both markers.
        val catalog = Catalog(Coord2D(9.19, 45.46), session).apply { load(file.path) }
        val attached = CopyOnWriteArrayList<Long>()
        catalog.requestAttachedMarkers { attached += it.info.id }
        val geo = async(start = UNDISPATCHED) { catalog.geoTrackingUpdates.first() }
        // Also started before prepare, waiting for the update from the last frame at 1300.
        val underCeilingTag = async(start = UNDISPATCHED) { catalog.geoTrackingUpdates.first { it.timestamp == 1300L } }
        session.prepare(app)
        // 2 m south of the marker, which stands at the origin (111140.9 m per degree of latitude there)
        val g = withTimeout(5000) { geo.await() }.location
        assertEquals(9.19, g.longitude, 1e-9)
        // 2 / 111140.9 ≈ 1.8e-5 degrees of latitude. The 1e-7 degree tolerance is about 1 cm.
        assertEquals(45.46 - 2 / 111140.9, g.latitude, 1e-7)
        assertEquals(0f, g.elevation, 1e-4f)
        // straight below the ceiling tag, whatever its yaw
        val c = withTimeout(5000) { underCeilingTag.await() }.location
        // The catalog reports its markers in the order they are attached: 5, then 6.
        assertEquals(listOf(5L, 6L), attached)
        assertEquals(9.19, c.longitude, 1e-9)
        assertEquals(45.46, c.latitude, 1e-9)
        // At 1300 the camera is at y = 1, 1.7 m below the tag at y = 2.7, and the tag's elevation
        // is 3, so 3 - 1.7 = 1.3.
        assertEquals(1.3f, c.elevation, 1e-4f)
    }

    @Test fun textureMountingThresholdsAndRefiningShapeTheAttach() = runBlocking<Unit> {
        // 0.17364818 and 0.98480775 are sin 10° and cos 10°, so the quaternion turns 20° about x.
        val tilted = "0.17364818,0,0,0.98480775" // 20 degrees about x
        granted(frame(1000, tag = 17, q = tilted), frame(1100, tag = 17, q = tilted), frame(1200, tag = 17), frame(1300, tag = 17), frame(1400, tag = 17))
        // Limits of 10° for both mount types, so the 20° tilt of the first two frames blocks the
        // attach.
        session.setMarkerMountingThresholds(10f, 10f)
        session.setMarkerRefining(2, 0.05f)
        val states = CopyOnWriteArrayList<DetectionState>()
        session.requestMarkers { state, _, _ -> states += state }
        session.attachMarker(MarkerInfo(1, 17, 0.18f, mountType = MountType.VERTICAL))
        val update = async(start = UNDISPATCHED) { session.trackingUpdates.first() }
        session.prepare(app)
        withTimeout(5000) { session.trackingState.first { it == TrackingState.TRACKING } }
        assertEquals(9, session.getCameraTextureId())
        // Not attached while tilted beyond 10 degrees; then two steady sightings complete it
        assertEquals(1400L, withTimeout(5000) { update.await() }.timestamp)
        assertEquals(listOf(DETECTED, ATTACHED, ATTACH_COMPLETED), states)
    }

    @Test fun cameraFrameNeedsLicenceFlag1() = runBlocking<Unit> {
        granted(frame(1000), frame(1100, image = 41))
        // Flags are 0 here, so the camera-frame request is refused as an invalid licence.
        assertFailsWith<SelroLixException.InvalidLicense> { session.requestCameraFrame { } }
        // Rewrites the frames file and the settings, this time with the camera-frame flag set.
        granted(frame(1000), frame(1100, image = 41), flags = SelroLixAR.FLAGS_CAMERA_FRAME)
        val reader = CompletableDeferred<CameraFrameReader>()
        session.requestCameraFrame { reader.complete(it) }
        session.prepare(app)
        withTimeout(5000) { reader.await() }
    }

    /** 001 behind its licence check too (the state a granted SelroLix.init leaves), localizing on a sensors file. */
    private fun localize(): LocationSession = runBlocking {
        SdkEnvironment.initialize(app)
        assertEquals(0, SelroLixCore.gipsInit(null, tmp.newFolder().path))
        // isInitialized is not publicly settable, so reflection marks SelroLix as initialized.
        SelroLix::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, true)
        // Localizes on an empty sensors file, fast-forwarded.
        SelroLix.setSensorFile(tmp.newFile().path, fastForward = true)
        region.startLocalization(object : LocationListener {
            override suspend fun onCalibrationRequest(types: Array<CalibrationType>) {}
            override suspend fun onException(exception: SelroLixException) {}
        })!!
    }

    @Test fun linkedSessionGetsPosesAndVisualPositioningFramesAndEstimates() = runBlocking<Unit> {
        granted(frame(1000, image = 41), frame(1100, -1f, image = 42))
        // the AI stand-in sees the AR stand-in's image handles as frames of a hall, seen where the camera stands
        for ((handle, z) in listOf(41L to 0f, 42L to -1f)) ShadowSelroLixCoreAI.frames[handle] = ShadowSelroLixCoreAI.Frame(floatArrayOf(0f, 0f, 0f, 1f, 0f, 1.5f, z), "hall")
        // The only reference sits at the pose of the second frame (z = -1), at longitude 7.0 and
        // latitude 46.0.
        tmp.newFile("f0.json").writeText("""{"level": 1, "references": [{"pose": [0,0,0,1, 0,1.5,-1], "longitude": 7.0, "latitude": 46.0}]}""")
        val vp = VisualPositioning(tmp.newFile("vp.json").apply { writeText("""{"floors": [{"id": "F0", "model": "f0.json"}], "period": 20}""") }.path)
        val location = localize()
        session.link(location)
        session.link(vp)
        // The same VisualPositioning cannot be linked to the session twice.
        assertFailsWith<SelroLixException.Module.AlreadyLinked> { session.link(vp) }
        vp.link(location)
        val estimate = async(start = UNDISPATCHED) { withTimeout(5000) { vp.locations.first() } }
        // Called before prepare, so the camera already has a frame request when the loop starts.
        vp.changeLevel(0) // asks the camera for frames
        session.prepare(app)
        estimate.await().value.let { assertEquals(7.0 to 46.0, it.longitude to it.latitude) }
        // the second frame's pose reaches the core as a tracking pose (state 0) and with the estimate made from its image
        val pose = listOf(0f, 0f, 0f, 1f, 0f, 1.5f, -1f)
        // drop(1) removes the first argument, leaving tracking state 0 and the second frame's
        // pose.
        until { ShadowSelroLixCore.lastWrite("gipsWriteTrackingPose")?.drop(1) == listOf(0, pose) }
        // it[5] is the pose, and indices 2 and 3 are latitude then longitude.
        until { ShadowSelroLixCore.lastWrite("gipsWriteInferredLocation")?.let { it[5] == pose && it.subList(2, 4) == listOf(46.0, 7.0) } == true }
        session.dispose() // the loop's last call reports STOPPED
        // 2 is the native code of STOPPED.
        until { ShadowSelroLixCore.lastWrite("gipsWriteTrackingPose")?.get(1) == 2 }
        // Unlinks the session from every module it was linked to, then undoes the
        // VisualPositioning link to the location session.
        session.unlinkAll()
        vp.unlink(location)
    }
}
