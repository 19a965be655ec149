package com.selrolix.mdk

import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.geo.Coord2D
import com.selrolix.mdk.sensor.Feature
import java.io.File
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Buildings: the server search, the cache scan, the download through the core and the offline load. */
@RunWith(RobolectricTestRunner::class)
class BuildingJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val s = StandIns(tmp)

    @Before fun start(): Unit = runBlocking { s.start(); s.init() }
    @After fun stop() = s.stop()

    /**
     * Builds a ready building record whose only floor F0 has its origin and both corners at the
     * given point, under buildings/<id>.json.
     */
    private fun record(id: String, lon: Double, lat: Double) = s.serve("buildings/$id.json",
        """{"name":"$id","ready":true,"latitude":$lat,"longitude":$lon,"creationTime":"2024-01-01T00:00:00Z",
           "finalizationTime":"2024-01-02T00:00:00Z","floors":[{"id":"F0","name":"G","creationTime":"2024-01-01T00:00:00Z",
           "origin":{"longitude":$lon,"latitude":$lat},"topLeft":{"longitude":$lon,"latitude":$lat},"bottomRight":{"longitude":$lon,"latitude":$lat}}]}""")

    @Test fun queryBuildingsOnTheServer(): Unit = runBlocking {
        record("B1", 9.19, 45.45)
        record("B2", 9.25, 45.45)
        // B1 lies about 68 m away (0.0005 degrees east is about 39 m, north about 56 m), inside
        // 200 m; B2 is about 4.6 km east.
        val near = SpatialManager.queryBuildingsNearby(Coord2D(9.1905, 45.4505), 200.0)
        assertEquals(listOf("B1"), near.map { it.id })
        assertEquals(listOf("F0"), near[0].floors!!.map { it.id })
        val box = SpatialManager.queryBuildingsByBounds(Coord2D(9.0, 45.0), Coord2D(9.3, 45.5), includeFloors = false)
        // includeFloors = false leaves floors null on each building in the box.
        assertEquals(listOf("B1" to null, "B2" to null), box.map { it.id to it.floors })
        // A radius of 0 is rejected, and so is a negative one for the cache scan below.
        assertFailsWith<InvalidArgument> { SpatialManager.queryBuildingsNearby(9.19, 45.45, 0.0) }
    }

    @Test fun loadCachedBuildings() {
        File(s.work, "B1.map").writeText(map())
        File(s.work, "B2.map").writeText(map("B2", lon = 9.25))
        assertEquals(listOf("B1"), SpatialManager.loadCachedBuildingsNearby(9.1905, 45.4505, 200.0).map { it.id })
        // Sorted so the test does not rely on the order the cache scan returns.
        assertEquals(listOf("B1", "B2"), SpatialManager.loadCachedBuildingsByBounds(Coord2D(9.0, 45.0), Coord2D(9.3, 45.5)).map { it.id }.sorted())
        assertFailsWith<InvalidArgument> { SpatialManager.loadCachedBuildingsNearby(9.19, 45.45, -1.0) }
    }

    @Test fun requestBuildingThenLoadItOffline(): Unit = runBlocking {
        // The served text is kept to check the downloaded copy and the byte counts against it.
        val mapText = s.serve("maps/B1.3", map()).readText()
        val building = SpatialManager.requestBuilding("B1")
        assertTrue(building.isUpdated && building.isSynchronized)
        assertEquals(Triple("Main", 3, "F0"), Triple(building.name, building.version, building.floors[0].id))
        assertEquals(mapText, File(s.work, "B1.map").readText())
        // The download progress total and the building's memory size both equal the map's length
        // in bytes.
        assertEquals(mapText.length.toLong(), SpatialManager.downloadProgress.value.totalBytes)
        assertEquals(mapText.length.toLong(), building.getMemorySize())
        // The same version again: the server answers 204, the local copy stands.
        assertFalse(SpatialManager.requestBuilding("B1").isUpdated)
        assertEquals("Main", SpatialManager.loadBuilding("B1")!!.name)
        assertNull(SpatialManager.loadBuilding("B9"))
        // Offline: the local copy, unless fallback is off.
        SelroLix.setOfflineMode(true)
        // Offline, the local copy is returned but marked as not synchronized.
        assertFalse(SpatialManager.requestBuilding("B1").isSynchronized)
        assertFailsWith<MdkException.Network.ServerUnreachable> { SpatialManager.requestBuilding("B1", fallback = false) }

        assertFailsWith<InvalidArgument> { SpatialManager.requestBuilding(" ") }
        assertFailsWith<InvalidArgument> { SpatialManager.loadBuilding("") }
        // With localization marked as the current feature, the request is Busy; NONE is restored
        // before shutdown.
        Feature.current = Feature.LOCALIZATION
        assertFailsWith<MdkException.Busy> { SpatialManager.requestBuilding("B1") }
        Feature.current = Feature.NONE
        SelroLix.shutdown()
        // After shutdown even the offline load is refused.
        assertFailsWith<NotInitialized> { SpatialManager.loadBuilding("B1") }
    }
}
