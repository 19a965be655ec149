package com.selrolix.mdk

import android.provider.Settings
import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.spatial.Building
import com.selrolix.stub.core.ShadowSelroLixCore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SelroLix.setSensorFile: a localization started afterwards runs on the file's samples. */
@RunWith(RobolectricTestRunner::class)
class SensorFileLocalizationTest {
    @After
    fun tearDown() {
        if (SelroLix.isInitialized) SelroLix.resetSensorFile()
        SelroLix.isInitialized = false
    }

    @Test
    fun localizationRunsOnTheFileSamples() = runBlocking {
        ShadowSelroLixCore.reset()
        val dir = Files.createTempDirectory("core").toFile()
        val map = File(dir, "b.map").apply { writeText("""{"id":"B1","name":"B","floors":[{"id":"F0","name":"G","level":0,"width":1,"height":1,
            "origin":[9.0,45.0],"topLeft":[9.0,45.001],"bottomRight":[9.001,45.0]}]}""") }
        // What a granted SelroLix.init leaves: the environment set up, the core initialized with the event listener.
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        SdkEnvironment.initialize(app)
        assertEquals(0, SelroLixCore.gipsInit(null, dir.path) or SelroLixCore.gipsSetEventListener(CoreEventListener))
        SelroLix.isInitialized = true
        val sensors = File(dir, "sensors.txt").apply { writeText("A;0;x;x;0;0;-1\nS;120;x;x;45.0005;9.0005;0;0;0;4\n") }
        SelroLix.setSensorFile(sensors.path, fastForward = true)

        val fix = CompletableDeferred<Location>()
        val building = Building("B1", "B", 1, emptyArray(), null, null, emptyList(), map.path)
        building.startLocalization(object : LocationListener {
            override suspend fun onLocationUpdated(location: Location) { fix.complete(location) }
            override suspend fun onCalibrationRequest(types: Array<CalibrationType>) {}
            override suspend fun onException(exception: SelroLixException) {}
        }, this)
        val location = withTimeout(5000) { fix.await() }
        assertEquals(listOf(45.0005, 9.0005, 120L), listOf(location.latitude, location.longitude, location.timestamp))
        building.stopLocalization()
    }
}
