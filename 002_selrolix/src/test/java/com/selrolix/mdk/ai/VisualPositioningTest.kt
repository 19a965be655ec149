package com.selrolix.mdk.ai

import android.provider.Settings
import com.selrolix.Module
import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.CalibrationType
import com.selrolix.mdk.LocationListener
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.spatial.Region
import com.selrolix.stub.ai.ShadowSelroLixCoreAI
import com.selrolix.stub.core.ShadowSelroLixCore
import com.selrolix.util.readIntLE
import com.selrolix.util.toByteArrayLE
import com.selrolix.util.writeFloatArrayLE
import com.selrolix.util.writeLongLE
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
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

@RunWith(RobolectricTestRunner::class)
class VisualPositioningTest {
    @get:Rule val tmp = TemporaryFolder()
    private val region = Region()

    /** As 003 CameraSession: links VP and answers each image request with a frame's pose (type 1), then its image (type 0). */
    class Camera(val vp: VisualPositioning, val feature: String, var x: Float) : Module {
        val requests = LinkedBlockingQueue<Int>()
        override val port = object : Module.Port {
            override fun read(caller: Any, id: Long, type: Int) = 0x10002L.toByteArrayLE()
            override fun write(caller: Any, id: Long, type: Int, data: ByteArray) {
                requests.add(data.readIntLE(0))
                moveTo(x)
                val handle = nextHandle++
                ShadowSelroLixCoreAI.frames[handle] = ShadowSelroLixCoreAI.Frame(at(x), feature)
                val msg = ByteArray(44).apply { writeLongLE(0, handle); writeLongLE(8, handle); writeFloatArrayLE(16, at(x)) }
                vp.port.write(this@Camera, 0x10002, 0, msg)
            }
        }
        fun link() = vp.port.write(this, 0x10002, -1, 0xDEADBEEFuL.toByteArrayLE())
        fun unlink() = vp.port.write(this, 0x10002, -2, 0xDEADBEEFuL.toByteArrayLE())
        /** A tracked pose (tracking state 0), as the camera sends one per frame. */
        fun moveTo(x: Float) {
            this.x = x
            vp.port.write(this, 0x10002, 1, ByteArray(40).apply { writeFloatArrayLE(12, at(x)) })
        }
    }

    companion object {
        var nextHandle = 1L
        fun at(x: Float) = floatArrayOf(0f, 0f, 0f, 1f, x, 0f, 0f)
    }

    /** Behind the licence checks: the state granted SelroLix.init and SelroLixAI.init leave; 001 localizes on a sensors file. */
    @Before fun granted() {
        ShadowSelroLixCore.reset()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        SdkEnvironment.initialize(app)
        assertEquals(0, SelroLixCore.gipsInit(null, tmp.root.path))
        SelroLix::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, true)
        SelroLix.setSensorFile(tmp.newFile("sensors.txt").path, fastForward = true)
        SelroLixAI.isInitialized = true
    }

    @After fun tearDown() = runBlocking {
        runCatching { region.stopLocalization() }
        if (SelroLix.isInitialized) SelroLix.shutdown()
        if (SelroLixAI.isInitialized) SelroLixAI.shutdown()
    }

    private fun localize(): LocationSession = runBlocking {
        region.startLocalization(object : LocationListener {
            override suspend fun onCalibrationRequest(types: Array<CalibrationType>) {}
            override suspend fun onException(exception: SelroLixException) {}
        })!!
    }

    /** The arguments of the core's last [call] once [test] holds (the session hands messages on asynchronously). */
    private fun core(call: String, test: (List<Any?>) -> Boolean = { true }): List<Any?> {
        val until = System.currentTimeMillis() + 5000
        while (true) {
            ShadowSelroLixCore.lastWrite(call)?.takeIf(test)?.let { return it }
            assertTrue(System.currentTimeMillis() < until, "$call not reached"); Thread.sleep(10)
        }
    }

    private fun vpFile(withFloorEstimator: Boolean): String {
        File(tmp.root, "floor.json").writeText("""{"level": 1, "features": {"hall": 0, "office": 1}}""")
        File(tmp.root, "f0.json").writeText("""{"level": 1, "references": [
            {"pose": [0,0,0,1, 0,0,0], "longitude": 7.0, "latitude": 46.0}]}""")
        File(tmp.root, "f1.json").writeText("""{"level": 1, "candidates": 2, "references": [
            {"pose": [0,0,0,1, 0,0,0], "longitude": 7.1, "latitude": 46.1, "elevation": 510},
            {"pose": [0,0,0,1, 10,0,0], "longitude": 7.2, "latitude": 46.2, "elevation": 510}]}""")
        val fe = if (withFloorEstimator) """"floorEstimator": "floor.json",""" else ""
        return File(tmp.root, "vp.json").apply {
            writeText("""{$fe "floors": [{"id": "F0", "model": "f0.json"}, {"id": "F1", "model": "f1.json"}, {"id": "F2"}], "period": 20}""")
        }.path
    }

    /** The worker releases the estimators on its thread as it ends; estimator levels are shared by all VPs. */
    private fun awaitWorkerEnd() {
        val until = System.currentTimeMillis() + 5000
        while (Thread.getAllStackTraces().keys.any { it.name == "GIPS-AI" }) {
            assertTrue(System.currentTimeMillis() < until, "worker still running"); Thread.sleep(10)
        }
    }

    /**
     * The camera has had [frames] requests and the worker, done with the last, is parked: it took the camera's pose
     * to wait for motion from. A move made before that would become its reference, and no frame would follow.
     */
    private fun awaitMotionWait(camera: Camera, frames: Int) {
        val until = System.currentTimeMillis() + 5000
        while (camera.requests.size < frames || Thread.getAllStackTraces().keys.any {
                it.name == "GIPS-AI" && it.state != Thread.State.WAITING && it.state != Thread.State.TIMED_WAITING }) {
            assertTrue(System.currentTimeMillis() < until, "worker not waiting for motion"); Thread.sleep(10)
        }
    }

    @Test fun fileNamesFloorsAndFloorEstimator() {
        val vp = VisualPositioning(vpFile(true))
        assertEquals(listOf("F0" to true, "F1" to true, "F2" to false), vp.floors.map { it.id to it.isLocalizable })
        assertTrue(vp.canEstimateFloor)
    }

    @Test fun changeLevelNeedsLinkedCamera() {
        val vp = VisualPositioning(vpFile(false))
        assertFailsWith<SelroLixException.Module.Required> { vp.changeLevel(0) }
        Camera(vp, "hall", 0f).link()
        vp.changeLevel(2) // no model: releases the estimator changeLevel(0) loaded, which all VPs share
    }

    @Test fun floorEstimatorConfirmsFloorThenLocatesAtTheCore_andAgainAfterRelink() = runBlocking {
        val vp = VisualPositioning(vpFile(true))
        val session = localize()
        vp.link(session)
        assertFailsWith<SelroLixException.Module.AlreadyLinked> { vp.link(session) }
        val estimate = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { vp.locations.first() } }
        val camera = Camera(vp, "office", 9.5f).apply { link() }
        // floor 1 by the estimator (method 0), after 3 confirming frames
        assertEquals(listOf(0, 1), core("gipsWriteInferredFloor").drop(1))
        assertTrue(camera.requests.size >= 3)
        // 76 bytes with a NaN elevation: the session reads 4 uncertainty values (d² 0 0 d², d = 0.5 m)
        assertEquals(listOf(0, 46.2, 7.2, Float.NaN, at(9.5f).toList(), listOf(0.25f, 0f, 0f, 0.25f)), core("gipsWriteInferredLocation").drop(1))
        estimate.await().value.let { assertEquals(Triple(7.2, 46.2, 510f), Triple(it.longitude, it.latitude, it.elevation)) }

        vp.unlink(session)
        assertFailsWith<SelroLixException.Module.NotLinked> { vp.unlink(session) }
        vp.link(session)
        awaitMotionWait(camera, 4) // the frame after the confirming one is taken without motion
        camera.moveTo(0.2f) // a location is known: the next frame comes once the camera has moved over 1 m
        assertEquals(46.1, core("gipsWriteInferredLocation") { it[2] != 46.2 }[2])
        camera.unlink() // the camera goes and comes back on the same floor, 9.5 m on: the floor is confirmed anew
        awaitWorkerEnd()
        val again = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { vp.locations.first() } }
        camera.x = 9.5f
        camera.link()
        assertEquals(46.2, core("gipsWriteInferredLocation") { it[2] == 46.2 }[2])
        assertEquals(46.2, again.await().value.latitude)
        camera.unlink()
        awaitWorkerEnd()
        region.stopLocalization()
        SelroLix.shutdown()
        SelroLixAI.shutdown()
    }

    @Test fun manualLevelWhenFloorEstimatorIgnored_nextFrameAfterMotion() {
        val vp = VisualPositioning(vpFile(true), ignoreFloorEstimator = true)
        vp.link(localize())
        val camera = Camera(vp, "hall", 0f).apply { link() }
        assertTrue(camera.requests.isEmpty(), "floor estimator started")
        vp.changeLevel(0)
        assertEquals(listOf(1, 0), core("gipsWriteInferredFloor").drop(1)) // chosen by the user
        assertEquals(46.0, core("gipsWriteInferredLocation")[2])
        vp.changeLevel(1) // a floor with a model: the worker goes on with it at the next frame, once the camera has moved over 1 m
        awaitMotionWait(camera, 1)
        Thread.sleep(100)
        assertEquals(1, camera.requests.size)
        camera.moveTo(9.5f)
        assertEquals(46.2, core("gipsWriteInferredLocation") { it[2] != 46.0 }[2])
        awaitMotionWait(camera, 3) // floor 1 newly selected: its next frame is taken without motion
        vp.changeLevel(2) // no model: the worker stops and releases at the next frame
        camera.moveTo(0f)
        awaitWorkerEnd()
    }
}
