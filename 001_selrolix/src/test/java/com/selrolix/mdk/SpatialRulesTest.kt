package com.selrolix.mdk

import com.selrolix.SelroLixCore
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.spatial.AuxiliaryFile
import com.selrolix.stub.core.ShadowSelroLixCore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Tiles, auxiliary files, the region border and a failing start, through the native stand-in. */
@RunWith(RobolectricTestRunner::class)
class SpatialRulesTest {
    private lateinit var dir: File

    @Before
    fun setUp() {
        dir = behindCheck()
    }

    @After
    fun tearDown() = leave()

    private fun writeMap(aux: String = "") = File(dir, "B1.map").writeText(map(aux = aux))

    @Test
    fun zoom14TileIndicesAndKeys() {
        // Web-Mercator at zoom 14, y counted from the south; below -85.05 degrees there is no tile.
        assertEquals(8610 to 10519, SpatialManager.getTileIndices(9.19, 45.46))
        assertEquals(0 to 16357, SpatialManager.getTileIndices(-180.0, 85.0))
        assertThrows(MdkException.InvalidCoordinates::class.java) { SpatialManager.getTileIndices(9.19, -86.0) }

        // Tiles are read from 14_<x>_<y>.tile (0 bytes: an empty tile) and kept once per x, y.
        writeMap()
        File(dir, "14_8610_10519.tile").writeText("""{"zoom":14,"x":8610,"y":10519,"version":2,"buildings":["B1"]}""")
        File(dir, "14_8611_10519.tile").createNewFile()
        val region = SpatialManager.loadRegion(9.19, 45.45, 9.21, 45.455)
        region.loadAdditionalArea(9.19, 45.45, 9.21, 45.455)
        assertEquals(listOf(Triple(8610, 10519, false), Triple(8611, 10519, true)), region.tiles.map { Triple(it.x, it.y, it.isEmpty) })
        assertEquals(listOf("B1"), region.buildings.map { it.id })
        assertThrows(MdkException.MissingTile::class.java) { region.loadAdditionalArea(9.19, 45.45, 9.19, 45.47) }
    }

    @Test
    fun auxiliaryFileNamesAndNewestVersion() {
        writeMap("""{"type":1,"name":"model.bin"},{"type":1,"name":"pack.pkg"},{"type":1,"name":"notes"},{"type":1,"name":".cfg"}""")
        // <name before the last dot>~<type>.<version><extension, .aux without one>; the highest version wins as a number.
        listOf("model~1.9.bin", "model~1.10.bin", "model~2.11.bin", "model2~1.12.bin", "notes~1.4.aux", ".cfg~1.5.aux")
            .forEach { File(dir, it).writeText(it) }
        File(dir, "pack~1.3.pkg/sub").mkdirs()
        File(dir, "pack~1.3.pkg/a.txt").writeText("a")
        File(dir, "pack~1.3.pkg/sub/b.txt").writeText("b")
        val building = SpatialManager.loadBuilding("B1")!!

        val files = building.findAuxiliaryFiles(AuxiliaryFile.Purpose(1), null, 1)
        assertEquals(listOf("model.bin", "a.txt", "notes", ".cfg"), files.map { it.name })
        assertEquals(listOf("model~1.10.bin", "pack~1.3.pkg/a.txt", "notes~1.4.aux", ".cfg~1.5.aux"), files.map { it.path.removePrefix("${dir.path}/") })
        assertEquals(listOf(10u, 3u, 4u, 5u), files.map { it.version })
        // Depth 2 reaches the package's subfolder; the pattern is matched against file names.
        assertEquals(listOf("b.txt"), building.findAuxiliaryFiles(AuxiliaryFile.Purpose(1), Regex("b\\..*"), 2).map { it.name })
        assertEquals(emptyList<String>(), building.findAuxiliaryFiles(AuxiliaryFile.Purpose(2), null, 1).map { it.name })
    }

    @Test
    fun nearOrOutsideBorder() {
        val region = SpatialManager.createEmptyRegion()
        assertTrue(region.isNearOrOutsideBorder(9.1956, 45.4524, 1.0))
        // 3 x 3 tiles of about 1.7 km, x 8609..8611 (lon 9.1626..9.2285), y 10518..10520 (lat 45.4293..45.4755).
        for (x in 8609..8611) for (y in 10518..10520) File(dir, "14_${x}_$y.tile").createNewFile()
        region.loadAdditionalArea(9.17, 45.44, 9.22, 45.47)
        assertEquals(9, region.tiles.size)

        assertFalse(region.isNearOrOutsideBorder(9.1956, 45.4524, 1000.0))
        assertTrue(region.isNearOrOutsideBorder(9.1956, 45.4524, 3000.0))
        // About 580 m from the western edge.
        assertFalse(region.isNearOrOutsideBorder(9.17, 45.4524, 300.0))
        assertTrue(region.isNearOrOutsideBorder(9.17, 45.4524, 800.0))
        // More than 10 km away: outside, and the local plane moves there; nearer points still count right.
        assertTrue(region.isNearOrOutsideBorder(9.40, 45.45, 10.0))
        assertFalse(region.isNearOrOutsideBorder(9.1956, 45.4524, 1000.0))
        assertTrue(region.isNearOrOutsideBorder(9.2270, 45.4524, 300.0))
    }

    @Test
    fun startLocalizationReportsTheCoreError() = runBlocking {
        writeMap()
        val building = SpatialManager.loadBuilding("B1")!!
        File(dir, "B1.map").delete()
        ShadowSelroLixCore.reset()
        assertEquals(0, SelroLixCore.gipsInit(RuntimeEnvironment.getApplication(), dir.path))
        File(dir, "s.txt").writeText("H;v1\n")
        SelroLix.setSensorFile(File(dir, "s.txt").path)
        // The map the core cannot open fails the start with the core's error, and the feature is free again.
        val e = runCatching { building.startLocalization(Quiet(), this) }.exceptionOrNull()
        assertTrue(e.toString(), e is MdkException.Core.FileNotFound)
        assertEquals(Feature.NONE, Feature.current)
    }
}
