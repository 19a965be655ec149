package com.selrolix.mdk

import com.selrolix.stub.core.ShadowSelroLixCore
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A magnetic calibration on a sensors file: gyro turns report progress, the end hands the sample log to the core. */
@RunWith(RobolectricTestRunner::class)
class CalibrationManagerTest {
    @After
    fun tearDown() = leave()

    @Test
    fun turnsReportProgressAndTheLogReachesTheCore() = runBlocking {
        val dir = behindCheck()
        ShadowSelroLixCore.calibrationRequest = 2
        // A turn about the z axis at 2 rad/s for 4 s, one gyro sample every 20 ms.
        val sensors = File(dir, "sensors.txt").apply { writeText((0..200).joinToString("\n") { "G;${it * 20};x;x;0;0;2" }) }
        SelroLix.setSensorFile(sensors.path, fastForward = true)

        val progress = mutableListOf<Pair<Int, Boolean>>()
        CalibrationManager.beginCalibration(CalibrationType.MagneticFast, object : CalibrationListener {
            override suspend fun onProgress(percentage: Int, enough: Boolean) { progress += percentage to enough }
        }, this)
        withTimeout(5000) { while (progress.size < 4) delay(10) }
        CalibrationManager.endCalibration()
        assertEquals(listOf(1 to false, 2 to false, 3 to false, 4 to false), progress)
        assertTrue("gipsComputeCalibration" in ShadowSelroLixCore.calls)
        assertEquals(0, ShadowSelroLixCore.calibrationRequest)
    }
}
