package com.selrolix.mdk

import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.geo.Coord2D
import com.selrolix.mdk.spatial.AuxiliaryFile
import com.selrolix.mdk.spatial.FloorInfo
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

/** Floor images and auxiliary files (a .pkg unpacked) from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FloorAndAuxJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val s = StandIns(tmp)

    @Before fun start(): Unit = runBlocking { s.start(); s.init() }
    @After fun stop() = s.stop()

    @Test fun floorImages(): Unit = runBlocking {
        s.serve("images/F0.1.png", "PNG1")
        File(s.work, "B1.map").writeText(map())
        val floor = SpatialManager.loadBuilding("B1")!!.floors[0]
        // The first request downloads version 1 from images/F0.1.png.
        assertEquals("PNG1", floor.requestImage()!!.decodeToString())
        // Version 1 is on disk now: the server answers 204 and the file is read back.
        assertEquals("PNG1", File(floor.requestImageFile()!!).readText())
        // The stored image version sits in Floor_F0.json as plain text.
        assertEquals("1", File(s.work, "Floor_F0.json").readText())
        // A FloorInfo built on its own, with all three coordinates at one point, fetches the same
        // image without a loaded building.
        val info = Coord2D(9.19, 45.45).let { FloorInfo("F0", "G", it, it, it, "2024-01-01T00:00:00Z") }
        assertEquals("PNG1", info.requestImage().decodeToString())
        SelroLix.shutdown()
        assertFailsWith<NotInitialized> { floor.requestImage() }
    }

    @Test fun auxiliaryFilesThroughHandles(): Unit = runBlocking {
        s.serve("aux/1/pack.pkg.4/a.txt", "a")
        s.serve("aux/1/pack.pkg.4/sub/b.txt", "b")
        s.serve("aux/1/model.bin.2", "model")
        File(s.work, "B1.map").writeText(map(aux = """{"type":1,"name":"pack.pkg"},{"type":1,"name":"model.bin"}"""))
        // With purpose 1 registered, an offline load needs its files on disk.
        SpatialManager.addAuxPurpose(AuxiliaryFile.Purpose(1))
        // Files of a registered purpose must be on disk at load time, and none are yet.
        assertFailsWith<MdkException.MissingAuxiliary> { SpatialManager.loadBuilding("B1") }
        SpatialManager.removeAuxPurpose(AuxiliaryFile.Purpose(1))
        val group = SpatialManager.loadBuilding("B1")!!.getAuxiliaryFileHandles(AuxiliaryFile.Purpose(1))
        // Before any download, neither all available nor all updated holds.
        group.requestSummary().run { assertFalse(areAllAvailable || areAllUpdated!!) }

        val pkg = group.first { it.name == "pack.pkg" }
        // Depth 2 reaches sub/b.txt inside the package.
        assertEquals(listOf("a.txt", "b.txt"), pkg.requestAuxiliaryFiles(depth = 2).map { it.name })
        // The package is unpacked into pack~1.4.pkg under the work directory, keeping its sub
        // folder.
        assertEquals("b", File(s.work, "pack~1.4.pkg/sub/b.txt").readText())
        assertEquals(true, pkg.requestStatus()!!.isUpdated)
        // At the default depth only top-level entries are listed: a.txt from the package and
        // model.bin, not sub/b.txt.
        assertEquals(listOf("a.txt", "model.bin"), group.requestAuxiliaryFiles().map { it.name })
        assertEquals(listOf("b.txt"), group.findAuxiliaryFiles(Regex("b\\..*"), 2).map { it.name })
        group.requestSummary().run { assertTrue(areAllAvailable && areAllUpdated!!) }
        // The last handle is model.bin, served as version 2.
        assertEquals(listOf(2u), group.last().findAuxiliaryFiles().map { it.version })

        // The internal purpose can be neither added nor removed.
        assertFailsWith<InvalidArgument> { SpatialManager.addAuxPurpose(AuxiliaryFile.Purpose.Internal) }
        assertFailsWith<InvalidArgument> { SpatialManager.removeAuxPurpose(AuxiliaryFile.Purpose.Internal) }
    }
}
