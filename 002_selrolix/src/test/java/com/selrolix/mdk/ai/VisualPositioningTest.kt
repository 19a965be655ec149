package com.selrolix.mdk.ai

import com.selrolix.Module
import com.selrolix.SelroLixException
import com.selrolix.stub.ai.ShadowSelroLixCoreAI
import com.selrolix.util.readDoubleLE
import com.selrolix.util.readFloatLE
import com.selrolix.util.readIntLE
import com.selrolix.util.toByteArrayLE
import com.selrolix.util.writeFloatArrayLE
import com.selrolix.util.writeLongLE
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisualPositioningTest {
    @get:Rule val tmp = TemporaryFolder()

    /** As 001 LocationSession on the port: answers its id and keeps what VP writes to it. */
    class Session : Module {
        val got = LinkedBlockingQueue<Pair<Int, ByteArray>>()
        override val port = object : Module.Port {
            override fun read(caller: Any, id: Long, type: Int) = 0x10001L.toByteArrayLE()
            override fun write(caller: Any, id: Long, type: Int, data: ByteArray) { got.add(type to data.copyOf()) }
        }
        fun await(type: Int, test: (ByteArray) -> Boolean): ByteArray {
            while (true) {
                val (t, d) = got.poll(5, TimeUnit.SECONDS) ?: error("no type-$type message")
                if (t == type && test(d)) return d
            }
        }
    }

    /** As 003 CameraSession: links VP and answers each image request with a frame seen at [pose]. */
    class Camera(val vp: VisualPositioning, val feature: String, val pose: FloatArray) : Module {
        val requests = LinkedBlockingQueue<Int>()
        override val port = object : Module.Port {
            override fun read(caller: Any, id: Long, type: Int) = 0x10002L.toByteArrayLE()
            override fun write(caller: Any, id: Long, type: Int, data: ByteArray) {
                requests.add(data.readIntLE(0))
                val handle = nextHandle++
                ShadowSelroLixCoreAI.frames[handle] = ShadowSelroLixCoreAI.Frame(pose, feature)
                val msg = ByteArray(44).apply { writeLongLE(0, handle); writeLongLE(8, handle); writeFloatArrayLE(16, pose) }
                vp.port.write(this@Camera, 0x10002, 0, msg)
            }
        }
        fun link() = vp.port.write(this, 0x10002, -1, 0xDEADBEEFuL.toByteArrayLE())
        fun unlink() = vp.port.write(this, 0x10002, -2, 0xDEADBEEFuL.toByteArrayLE())
    }

    companion object {
        var nextHandle = 1L
        fun at(x: Float) = floatArrayOf(0f, 0f, 0f, 1f, x, 0f, 0f)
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

    @Test fun fileNamesFloorsAndFloorEstimator() {
        val vp = VisualPositioning(vpFile(true))
        assertEquals(listOf("F0" to true, "F1" to true, "F2" to false), vp.floors.map { it.id to it.isLocalizable })
        assertTrue(vp.canEstimateFloor)
    }

    @Test fun changeLevelNeedsLinkedCamera() {
        val vp = VisualPositioning(vpFile(false))
        assertFailsWith<SelroLixException.Module.Required> { vp.changeLevel(0) }
        Camera(vp, "hall", at(0f)).link()
        vp.changeLevel(2) // no model: releases the estimator changeLevel(0) loaded, which all VPs share
    }

    @Test fun secondLinkIsRefused() {
        val vp = VisualPositioning(vpFile(false))
        vp.link(Session())
        assertFailsWith<SelroLixException.Module.AlreadyLinked> { vp.link(Session()) }
    }

    @Test fun floorEstimatorConfirmsFloorThenLocates_andStartsAgainAfterUnlink() = runBlocking {
        val vp = VisualPositioning(vpFile(true))
        val session = Session().also { vp.link(it) }
        val estimate = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { vp.locations.first() } }
        val camera = Camera(vp, "office", at(9.5f)).apply { link() }
        // floor 1 by the estimator (method 0), after 3 confirming frames
        session.await(2) { true }.let { assertEquals(0 to 1, it.readIntLE(8) to it.readIntLE(12)) }
        assertTrue(camera.requests.size >= 3)
        val loc = session.await(3) { true }
        assertEquals(76, loc.size)
        assertEquals(7.2 to 46.2, loc.readDoubleLE(12) to loc.readDoubleLE(20))
        assertTrue(loc.readFloatLE(28).isNaN())
        estimate.await().value.let { assertEquals(Triple(7.2, 46.2, 510f), Triple(it.longitude, it.latitude, it.elevation)) }

        camera.unlink()
        awaitWorkerEnd()
        session.got.clear()
        val again = Camera(vp, "hall", at(0.2f)).apply { link() }
        assertEquals(0, session.await(2) { true }.readIntLE(12))
        assertEquals(7.0, session.await(3) { true }.readDoubleLE(12))
        again.unlink()
        awaitWorkerEnd()
    }

    @Test fun manualLevelWhenFloorEstimatorIgnored() {
        val vp = VisualPositioning(vpFile(true), ignoreFloorEstimator = true)
        val session = Session().also { vp.link(it) }
        val camera = Camera(vp, "hall", at(9.0f)).apply { link() }
        assertTrue(camera.requests.isEmpty(), "floor estimator started")
        vp.changeLevel(0)
        assertEquals(1, session.await(2) { true }.readIntLE(8)) // chosen by the user
        assertEquals(7.0, session.await(3) { true }.readDoubleLE(12))
        vp.changeLevel(1) // a floor with a model: the worker goes on with it
        assertEquals(7.2, session.await(3) { it.readDoubleLE(12) != 7.0 }.readDoubleLE(12))
        vp.changeLevel(2) // no model: the worker stops and releases
        awaitWorkerEnd()
    }
}
