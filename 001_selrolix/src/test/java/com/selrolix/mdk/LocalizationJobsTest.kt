/*
 * Drives indoor and region-wide localization end to end on a replayed sensor file, after
 * behindCheck() has prepared a working directory. Every listener callback is recorded as a string
 * in events, so each test can compare the exact order of updates. Each test writes map, tile and
 * sensor files into dir, starts a session, then polls with await until enough events have arrived.
 * The listener and the events list are shared by both tests, and leave() runs after each one.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixException
import com.selrolix.mdk.spatial.Building
import com.selrolix.stub.core.ShadowSelroLixCore
import java.io.File
import kotlin.test.assertFailsWith
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Indoor and universal localization replaying a sensors file, from behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class LocalizationJobsTest {
    private lateinit var dir: File
    /**
     * Appended to from the listener's suspend callbacks and read by await and the assertions; each
     * entry's prefix tells which callback fired, so comparing whole lists catches updates that are
     * misrouted or reordered.
     */
    private val events = mutableListOf<String>()
    private val listener = object : Quiet() {
        override suspend fun onLocationUpdated(location: Location) { events += "at ${location.latitude},${location.longitude},${location.level}" }
        override suspend fun onLevelChanged(level: Int) { events += "level $level" }
        override suspend fun onBuildingChanged(building: Building?) { events += "building ${building?.id}" }
        override suspend fun onGeofenceEnter(name: String, confidence: Float) { events += "enter $name" }
        override suspend fun onGeofenceExit(name: String, confidence: Float) { events += "exit $name" }
        override suspend fun onException(exception: SelroLixException) { events += "error $exception" }
    }

    @Before
    fun setUp() {
        // behindCheck() returns the directory that the maps, tiles and sensor file are written to;
        // every file name below is relative to it.
        dir = behindCheck()
    }

    @After
    fun tearDown() = leave()

    /**
     * Builds a floor JSON fragment whose id and name come from level, e.g. floor(1) gives id F1,
     * name L1, level 1; both floors share the same corners, so one fix can lie on either floor.
     */
    private fun floor(level: Int) = """{"id":"F$level","name":"L$level","level":$level,"width":78,"height":111,
        "origin":[9.0,45.0],"topLeft":[9.0,45.001],"bottomRight":[9.001,45.0]}"""

    /**
     * Writes the trimmed replay text to s.txt, overwriting any earlier one, and returns its path
     * for setSensorFile.
     */
    private fun sensors(text: String) = File(dir, "s.txt").apply { writeText(text.trimIndent()) }.path

    /**
     * Polls every 10 ms until at least count events exist; withTimeout turns a missing callback
     * into a failure after 5 s instead of a hang. It checks only the count, so the equality
     * assertions after it are what catch extra or wrong events.
     */
    private suspend fun await(count: Int) = withTimeout(5000) { while (events.size < count) delay(10) }

    @Test
    fun indoorReplayGivesLocationsLevelsGeofencesAndAttitude(): Unit = runBlocking {
        val map = File(dir, "B1.map").apply { writeText("""{"id":"B1","name":"B","floors":[${floor(0)},${floor(1)}],
            "geofences":[{"name":"Lobby","level":0,"center":[9.0005,45.0005],"radius":10.0}]}""") }
        // A blank path is refused before any file is read.
        assertFailsWith<SelroLixException.InvalidArgument> { SelroLix.setSensorFile(" ") }
        // A fix in the lobby, the floor above, a turn of the device, the same spot upstairs.
        SelroLix.setSensorFile(sensors("""
            S;100;x;x;45.0005;9.0005;0;0;0;4
            Z3;200;x;x;1;1
            Z2;250;x;x;1;0;0;0.6;0.8;0.01;0.01;0.01;0.01
            S;300;x;x;45.0005;9.0005;0;0;0;4
        """), fastForward = true)
        // The map path points at B1.map written above, which holds the two floors and the Lobby
        // geofence.
        val building = Building("B1", "B", 1, emptyArray(), null, null, emptyList(), map.path)
        val session = building.startLocalization(listener, this)
        // A second start while the first session runs is refused with Busy.
        assertFailsWith<MdkException.Busy> { building.startLocalization(listener, this) }
        await(5)
        // Five events in order: the first fix on level 0 inside the Lobby, the change to level 1,
        // the upstairs fix, then leaving the Lobby, whose geofence is on level 0.
        assertEquals(listOf("at 45.0005,9.0005,0", "enter Lobby", "level 1", "at 45.0005,9.0005,1", "exit Lobby"), events)

        val attitude = session.readAttitude()
        // The quaternion read back is the 0, 0, 0.6, 0.8 of the Z2 line's orientation fields,
        // within 1e-6.
        assertArrayEquals(floatArrayOf(0f, 0f, 0.6f, 0.8f), attitude.quaternion, 1e-6f)
        // Heading clockwise from north of that turn, and its accuracy from the orientation's variances.
        assertEquals(listOf(286.26f, 22.92f), listOf(attitude.heading, attitude.headingAccuracy).map { Math.round(it * 100) / 100f })
        // Stopping ends the session: readAttitude and a second stop both fail with NotRunning
        // afterwards.
        building.stopLocalization()
        assertFailsWith<MdkException.NotRunning> { session.readAttitude() }
        assertFailsWith<MdkException.NotRunning> { building.stopLocalization() }
    }

    @Test
    fun universalReplayAnswersTileAndMapRequestsAndTakesTheSelectedBuilding(): Unit = runBlocking {
        val id = "B000000000000001"
        File(dir, "$id.map").writeText("""{"id":"$id","name":"B","floors":[${floor(0)}]}""")
        // The tile under the fix point; its x and y go into the zoom-14 tile file name that the
        // core asks for.
        val (x, y) = SpatialManager.getTileIndices(9.0005, 45.0005)
        File(dir, "14_${x}_$y.tile").writeText("""{"zoom":14,"x":$x,"y":$y,"buildings":["$id"]}""")
        // While this region's localization runs, loading any other region is refused with Busy.
        val region = SpatialManager.loadRegion(9.0, 45.0, 9.001, 45.001)
        SelroLix.setSensorFile(sensors("S;100;x;x;45.0005;9.0005;0;0;0;4"), fastForward = true)
        val session = region.startLocalization(listener, this)
        assertFailsWith<MdkException.Busy> { SpatialManager.loadRegion(9.0, 45.0, 9.001, 45.001) }
        // The core asks for the tile under the fix, then for its building; inside its floor it changes building.
        await(2)
        assertEquals(listOf("building $id", "at 45.0005,9.0005,0"), events)
        // The tile must be added before the building map that it lists.
        assertEquals(listOf("gipsAddTileFile", "gipsAddMapFile"), ShadowSelroLixCore.calls.filter { it.startsWith("gipsAdd") })

        // A BuildingSelector linked to the session: leaving and entering reach the core as inferred buildings.
        val selector = BuildingSelector()
        selector.link(session)
        assertFailsWith<SelroLixException.Module.AlreadyLinked> { selector.link(session) }
        // B1 is not among this region's buildings and is rejected.
        assertFailsWith<IllegalArgumentException> { selector.enter("B1") }
        selector.exit()
        await(3)
        // Given in lower case, the id is still reported back in its upper-case form.
        selector.enter(id.lowercase())
        await(4)
        // Skipping the two start events: exit reports no building, and enter reports the id again.
        assertEquals(listOf("building null", "building $id"), events.drop(2))
        region.stopLocalization()
    }
}
