/*
 * Checks how LocationSession's port decodes each little-endian message type and which core write
 * it turns into. setUp resets the shadow core, initializes it with a one-floor map and indoor
 * localization, and gives a Building a file sensor reader timed by SensorTimeCounter(7), so every
 * recorded core write carries 7 first. send writes one message, polls the shadow core until the
 * expected call appears, then resets and rebuilds everything. Each message in the test therefore
 * runs against fresh state.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.sensor.SensorFilePlayer
import com.selrolix.mdk.sensor.SensorTimeCounter
import com.selrolix.mdk.sensor.SensorSubscription
import com.selrolix.mdk.spatial.Building
import com.selrolix.stub.core.ShadowSelroLixCore
import com.selrolix.util.toByteArrayLE
import com.selrolix.util.writeDoubleLE
import com.selrolix.util.writeFloatArrayLE
import com.selrolix.util.writeFloatLE
import com.selrolix.util.writeIntLE
import com.selrolix.util.writeLongLE
import com.selrolix.util.writeShortLE
import java.io.File
import java.nio.file.Files
import kotlin.test.assertFailsWith
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What each port message type reaches the core as, read at the offsets of its layout. */
@RunWith(RobolectricTestRunner::class)
class LocationSessionPortTest {
    private lateinit var session: LocationSession

    @Before
    fun setUp() {
        ShadowSelroLixCore.reset()
        val dir = Files.createTempDirectory("core").toFile()
        val map = File(dir, "b.map").apply { writeText(oneFloorMap()) }
        // The three results are OR-ed, so the assertion passes only if every call returned 0.
        assertEquals(0, SelroLixCore.gipsInit(null, dir.path) or SelroLixCore.gipsSetIndoorMap(map.path) or SelroLixCore.gipsStartIndoorLocalization(0))
        val place = Building("B1", "B", 1, emptyArray(), null, null, emptyList(), map.path)
        // The time source passed here is the 7 that opens every expected result list below.
        place.sensorReader = SensorFilePlayer(map.path, null, true).apply {
            timeSource = SensorTimeCounter(7)
            listeners += SensorSubscription.INSTANCE
        }
        session = LocationSession(place)
    }

    /** Writes a message of [size] bytes (timestamp 1 s, method 3), filled by [fill], and returns what the core got. */
    private fun send(type: Int, size: Int, call: String, fill: ByteArray.() -> Unit): List<Any?> {
        // Every message starts with an 8-byte timestamp and a 4-byte method at offset 8, so
        // payload fields begin at offset 12; the method 3 shows up in each result.
        val data = ByteArray(size).apply { writeLongLE(0, 1_000_000_000L); writeIntLE(8, 3); fill() }
        // The type selects the layout: 0 tracking pose, 1 marker pose, 2 floor, 3 location, 4
        // orientation, 5 building, matching the core calls the test expects.
        session.port.write(this, 0, type, data)
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            // Returns the first matching write found within 3 s, after resetting and rerunning
            // setUp so that the next send starts with no recorded writes.
            ShadowSelroLixCore.lastWrite(call)?.let { return it.also { ShadowSelroLixCore.reset(); setUp() } }
            Thread.sleep(5)
        }
        throw AssertionError("$call not reached")
    }

    @Test
    fun eachTypeReachesTheCoreWithItsLayout() {
        val pose = FloatArray(7) { it + 0.5f }
        // A 40-byte type 0 message holds seven floats at offsets 12 to 39; with one byte fewer,
        // the pose arrives at the core as null.
        assertEquals(listOf(7, 3, pose.toList()), send(0, 40, "gipsWriteTrackingPose") { writeFloatArrayLE(12, pose) })
        assertEquals(listOf(7, 3, null), send(0, 39, "gipsWriteTrackingPose") { })
        // The marker write carries an extra 1 before the method, which the message bytes do not
        // contain.
        assertEquals(listOf(7, 1, 3, pose.toList()), send(1, 40, "gipsWriteMarkerPose") { writeFloatArrayLE(12, pose) })
        assertEquals(listOf(7, 3, -2), send(2, 16, "gipsWriteInferredFloor") { writeIntLE(12, -2) })
        val sigma = FloatArray(9) { it * 0.25f }
        // Type 3 stores longitude at 12 and latitude at 20, but the core gets latitude first
        // (45.2, then 9.1); accuracy at 28, pose at 32 and nine sigma floats at 60 make 96 bytes.
        assertEquals(listOf(7, 3, 45.2, 9.1, 12.5f, pose.toList(), sigma.toList()),
            send(3, 96, "gipsWriteInferredLocation") {
                writeDoubleLE(12, 9.1); writeDoubleLE(20, 45.2); writeFloatLE(28, 12.5f); writeFloatArrayLE(32, pose); writeFloatArrayLE(60, sigma)
            })
        // With 76 bytes, only four sigma floats fit after offset 60, and just those four are
        // passed on; the NaN accuracy still reaches the core write.
        assertEquals(sigma.take(4), send(3, 76, "gipsWriteInferredLocation") { writeFloatLE(28, Float.NaN); writeFloatArrayLE(60, sigma.copyOf(4)) }[6])
        // Type 4 reads two four-float arrays at offsets 12 and 28; pose elements 0 to 3 and 3 to 6
        // give two distinct expected lists.
        assertEquals(listOf(7, 3, pose.take(4), pose.drop(3)),
            send(4, 44, "gipsWriteInferredOrientation") { writeFloatArrayLE(12, pose.copyOf(4)); writeFloatArrayLE(28, pose.copyOfRange(3, 7)) })
        // Type 5 holds a 2-byte length at 12 and that many UTF-8 bytes from 14; a 14-byte message
        // with no name gives null.
        assertEquals(listOf(7, 3, "B2"), send(5, 16, "gipsWriteInferredBuilding") { writeShortLE(12, 2); "B2".encodeToByteArray().copyInto(this, 14) })
        assertEquals(listOf(7, 3, null), send(5, 14, "gipsWriteInferredBuilding") { })
        // Reading type 0 returns 0x10001 as little-endian bytes.
        assertArrayEquals(0x10001L.toByteArrayLE(), session.port.read(this, 0, 0))
        // Type 6 has no layout and is refused with Module.Error.
        assertFailsWith<SelroLixException.Module.Error> { session.port.write(this, 0, 6, ByteArray(16)) }
    }
}
