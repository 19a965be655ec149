/*
 * Exercises region requests against files served by StandIns, then loads the same area from disk.
 * The test serves a zoom-14 tile with one building and an auxiliary file, requests a region across
 * two tiles, extends it northward and reloads it offline. It then checks that region calls are
 * refused while localization is the current feature.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.geo.Coord2D
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.spatial.AuxiliaryFile
import java.io.File
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Regions: zoom-14 tiles and their buildings from the server, then the same area from disk. */
@RunWith(RobolectricTestRunner::class)
class RegionJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Starts the server and core and initializes SelroLix before each test, and stops them after
     * it.
     */
    private val s = StandIns(tmp)

    @Before fun start(): Unit = runBlocking { s.start(); s.init() }
    @After fun stop() = s.stop()

    @Test fun requestRegionThenLoadItOffline(): Unit = runBlocking {
        // Tile 8610/10519 holds B1 and a tile-wide auxiliary file; 8611/10519 is empty (205).
        s.serve("tiles/14_8610_10519.2", """{"x":8610,"y":10519,"version":2,"buildings":["B1"],"auxiliaryFiles":[{"type":2,"name":"t.aux"}]}""")
        s.serve("maps/B1.3", map())
        s.serve("aux/2/t.aux.5", "t")
        // Registers purpose 2, which findAuxiliaryFiles below queries.
        SpatialManager.addAuxPurpose(AuxiliaryFile.Purpose(2))
        val region = SpatialManager.requestRegion(Coord2D(9.19, 45.45), Coord2D(9.21, 45.455))
        // The requested box spans tiles 8610 and 8611 in x; the second has no served file and
        // comes back empty but still synchronized.
        assertEquals(listOf(Triple(8610, false, true), Triple(8611, true, true)), region.tiles.map { Triple(it.x, it.isEmpty, it.isSynchronized) })
        assertEquals(listOf("B1"), region.tiles[0].buildings.map { it.id })
        // The stored name combines name, type and version: t.aux with type 2 and version 5 gives
        // t~2.5.aux.
        assertEquals(listOf("t~2.5.aux"), region.findAuxiliaryFiles(AuxiliaryFile.Purpose(2), false).map { File(it.path).name })
        // The point lies inside the requested box and, with a 50 m margin, is not near its border.
        assertFalse(region.isNearOrOutsideBorder(9.195, 45.452, 50.0))
        // One more tile to the north, which the server has no file for: an empty tile.
        region.requestAdditionalArea(9.19, 45.46, 9.19, 45.47)
        // The new tile is appended last; latitudes 45.46 to 45.47 fall in row 10520, one above
        // 10519.
        assertEquals(Triple(8610, 10520, true), region.tiles.last().let { Triple(it.x, it.y, it.isEmpty) })

        val offline = SpatialManager.loadRegion(Coord2D(9.19, 45.45), Coord2D(9.21, 45.455))
        // Offline loading finds both tiles again, with B1 only in 8610.
        assertEquals(listOf(8610 to "B1", 8611 to null), offline.tiles.map { it.x to it.buildings.firstOrNull()?.id })
        assertTrue(SpatialManager.createEmptyRegion().tiles.isEmpty())

        // Latitude 91 is out of range and rejected with InvalidArgument.
        assertFailsWith<InvalidArgument> { offline.requestAdditionalArea(9.19, 45.45, 9.21, 91.0) }
        // Setting the current feature directly makes both region calls Busy without a running
        // session.
        Feature.current = Feature.LOCALIZATION
        assertFailsWith<MdkException.Busy> { SpatialManager.requestRegion(9.19, 45.45, 9.21, 45.455) }
        assertFailsWith<MdkException.Busy> { SpatialManager.loadRegion(9.19, 45.45, 9.21, 45.455) }
    }
}
