/*
 * Checks each runtime switch of SelroLix where its effect shows: the profile and config parameters
 * in the shadow core, background mode in its flag, offline mode in authentication, the app version
 * in the licence request body, beta content in the next resource update, and the diagnostic logger
 * in sensor enable and disable lines. These switches are global, so tearDown puts the licence,
 * options, background mode, logger and protocol version back to their defaults after each test.
 */
package com.selrolix.mdk

import android.hardware.Sensor
import android.hardware.SensorManager
import com.selrolix.SelroLixException.ActivationDenied
import com.selrolix.SelroLixException.ActivationRequired
import com.selrolix.SelroLixException.InvalidLicense
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.mdk.sensor.NetworkEngine
import com.selrolix.stub.core.ShadowSelroLixCore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/** The run-time switches of SelroLix, each seen where it takes effect. */
@RunWith(RobolectricTestRunner::class)
class RuntimeSwitchesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val s = StandIns(tmp)

    @After fun tearDown() {
        s.stop()
        // These objects keep their values across tests, so each one changed below is reset here.
        SelroLix.license = SelroLix.License()
        SelroLix.options = SelroLix.Options()
        SelroLix.isBackgroundModeEnabled = false
        SelroLix.diagnosticLogger = null
        NetworkEngine.protocolVersion = 1
    }

    @Test fun profileAndConfigParametersReachTheCore(): Unit = runBlocking {
        // Before init, the profile can't be set.
        assertFailsWith<NotInitialized> { SelroLix.setProfile("night") }
        s.start()
        s.init()
        // The parameter key under which the core holds the profile, as the assertion below shows.
        val profile = -2065428995
        SelroLix.setProfile("night")
        SelroLix.setConfigParameter(7, "x")
        assertEquals(listOf("night", "x"), listOf(ShadowSelroLixCore.configParameter(profile), ShadowSelroLixCore.configParameter(7)))
        SelroLix.resetProfile()
        // Resetting removes the profile key altogether rather than storing an empty value.
        assertEquals(null, ShadowSelroLixCore.configParameter(profile))
        // While localization runs, the config and background switches are refused as Busy.
        s.localize(this) {
            assertFailsWith<MdkException.Busy> { SelroLix.setConfigParameter(7, "y") }
            assertFailsWith<MdkException.Busy> { SelroLix.setBackgroundMode(true) }
        }
        SelroLix.license = SelroLix.License(changeProfile = false, backgroundMode = false) // a licence without these rights
        // Without the rights, both calls return quietly and change nothing, as the next two
        // assertions show.
        SelroLix.setProfile("day")
        SelroLix.setBackgroundMode(true)
        assertEquals(null, ShadowSelroLixCore.configParameter(profile))
        assertFalse(SelroLix.isBackgroundModeEnabled)
        SelroLix.license = SelroLix.License()
        // With the default licence, the same call takes effect.
        SelroLix.setBackgroundMode(true)
        assertTrue(SelroLix.isBackgroundModeEnabled)
    }

    @Test fun networkSwitches(): Unit = runBlocking {
        // The handshake lists maps version 3, yet the bundle ends up at version 2 from the plain
        // path; version 3 is served only under beta/.
        s.start("""{"resources":[{"name":"maps","version":3}]}""")
        s.serve("resources/maps.2/levels.txt", "L0")
        s.serve("beta/resources/maps.3/levels.txt", "L0 beta")
        s.init()
        assertEquals(2u, SelroLix.getResourceBundle("maps")!!.version)

        // Offline, the handshake can't be made, and the never-activated core then needs an activation.
        SelroLix.setOfflineMode(true)
        assertFailsWith<ActivationRequired> { SelroLix.requestAuthentication() }
        // Back online, the handshake succeeds and authentication returns true.
        SelroLix.setOfflineMode(false)
        assertTrue(SelroLix.requestAuthentication())

        // The app version goes into the licence request (to a listener that keeps it and refuses, as the stand-in does).
        val requests = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port, which is read back for NetworkEngine.server.
        val licence = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        // Records each request body and answers 401 with no body, so requestAuthentication fails
        // with ActivationDenied.
        licence.createContext("/") { ex -> requests += ex.requestBody.readBytes().decodeToString(); ex.sendResponseHeaders(401, -1); ex.close() }
        NetworkEngine.server = "http://127.0.0.1:${licence.address.port}/"
        SelroLix.setAppVersion(7)
        SelroLix.setUser("user", "secret")
        assertFailsWith<ActivationDenied> { SelroLix.requestAuthentication() }
        licence.stop(0)
        // Points the engine back at the main server before the later calls.
        NetworkEngine.server = s.server.url
        // single() also requires exactly one licence request; the app version 7 set above must
        // appear in its ver field.
        assertTrue(requests.single(), """"ver":"1341#0#7"""" in requests.single())

        // Beta content: the next start's resource update asks for the beta versions.
        SelroLix.enableBetaContent()
        // A shutdown and a fresh init are needed, since beta takes effect in the resource update
        // at start.
        SelroLix.shutdown()
        s.init()
        assertEquals("L0 beta", File(SelroLix.getResourceBundle("maps")!!.path, "levels.txt").readText())

        assertTrue(SelroLix.isNetworkConnected())
        // With internet off on the device, isNetworkConnected reports false.
        device(internet = false)
        assertFalse(SelroLix.isNetworkConnected())
    }

    @Test fun diagnosticLoggerNeedsItsLicence(): Unit = runBlocking {
        val sensors = s.context.getSystemService(SensorManager::class.java)!!
        // Only these two sensors exist on the device, so the log expects exactly their enable and
        // disable lines.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        s.start()
        s.init()
        val log = CopyOnWriteArrayList<String>()
        // The default licence lacks the diagnostic right, so setting a logger throws rather than
        // being ignored as the profile was.
        assertFailsWith<InvalidLicense> { SelroLix.setDiagnosticLogger { log += it } }
        SelroLix.license = SelroLix.License(diagnostic = true) // a licence with the diagnostic log
        SelroLix.setDiagnosticLogger { log += it }
        // Starting a stationary calibration and aborting it at once enables and then disables both
        // sensors, which the logger records.
        CalibrationManager.beginCalibration(CalibrationType.Stationary, object : CalibrationListener {
            override suspend fun onProgress(percentage: Int, enough: Boolean) {}
        }, this)
        CalibrationManager.abortCalibration()
        assertEquals(listOf("SENSOR ENABLED Accelerometer", "SENSOR ENABLED Gyroscope", "SENSOR DISABLED Accelerometer", "SENSOR DISABLED Gyroscope"), log)
    }
}
