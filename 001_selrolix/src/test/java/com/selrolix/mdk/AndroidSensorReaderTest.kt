package com.selrolix.mdk

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.net.wifi.WifiManager
import android.os.Looper
import com.selrolix.SelroLixException
import com.selrolix.mdk.FeatureRequest.Type
import com.selrolix.mdk.sensor.SensorSource
import com.selrolix.mdk.spatial.Building
import com.selrolix.stub.core.ShadowSelroLixCore
import java.io.File
import kotlin.test.assertFailsWith
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The Android sensor reader under Robolectric's shadows: sensors, fixes and scans reach the core; the OS location; calibration. */
@RunWith(RobolectricTestRunner::class)
class AndroidSensorReaderTest {
    /**
     * A getter rather than a stored value, so each access reaches the application and system
     * services of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensorManager get() = app.getSystemService(SensorManager::class.java)
    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    /**
     * Assigned in setUp before any test uses building().
     */
    private lateinit var dir: File
    /**
     * Index 0 is the accelerometer and index 2 the gyroscope; the tests pick each event's sensor
     * by these positions.
     */
    private val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, Sensor.TYPE_GYROSCOPE).map { ShadowSensor.newInstance(it) }
    /**
     * Filled by the listener's calibration and error callbacks; the first test expects it to stay
     * empty throughout.
     */
    private val events = mutableListOf<String>()
    private val requests = mutableListOf<Pair<LocationSession, FeatureRequest>>()
    private val listener = object : LocationListener {
        override suspend fun onFeatureRequest(session: LocationSession, request: FeatureRequest) { requests += session to request }
        override suspend fun onCalibrationRequest(types: Array<CalibrationType>) { events += "calibrate ${types.toList()}" }
        override suspend fun onException(exception: SelroLixException) { events += "error $exception" }
    }

    @Before
    fun setUp() {
        sensors.forEach { shadowOf(sensorManager).addSensor(it) }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN)
        dir = behindCheck()
    }

    @After
    fun tearDown() {
        leave()
        SelroLix.mockLocation = null
        SensorSource.deferredMask = 0
    }

    /**
     * Writes a one-floor map holding the given emitter JSON into dir as B1.map and builds building
     * B1 on that path; the emitters text is spliced into the JSON as it stands.
     */
    private fun building(emitters: String = "") =
        Building("B1", "B", 1, emptyArray(), null, null, emptyList(), File(dir, "B1.map").apply { writeText(oneFloorMap(emitters)) }.path)

    /** Waits for the core's last [call] to satisfy [ok] and returns its arguments. */
    private fun awaitWrite(call: String, ok: (List<Any?>) -> Boolean): List<Any?> {
        // lastWrite keeps only the latest arguments of a call, so this polls every 10 ms for up to
        // 5 s until they pass ok, then fails with the call's name.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            ShadowSelroLixCore.lastWrite(call)?.takeIf(ok)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("$call not reached")
    }

    @Test
    fun sensorEventsFixesAndScansReachTheCore(): Unit = runBlocking {
        val beacon = "f7826da64fa24e988024bc5b71e0893e00010002"
        val building = building("""{"type":0,"uuid":"aa:bb:cc:dd:ee:ff","id":17},{"type":1,"uuid":"$beacon","id":18}""")
        // TRACKING_POSE is refused as a deferred feature while WIFI is accepted; the same split
        // holds below for enableDeferredFeature on the session.
        assertFailsWith<IllegalArgumentException> { SelroLix.setDeferredFeatures(listOf(Type.TRACKING_POSE)) }
        SelroLix.setDeferredFeatures(listOf(Type.WIFI))
        // Location takes longitude first, so this mock sits at latitude 45, longitude 9.
        SelroLix.setMockLocation(Location(9.0, 45.0))
        val session = building.startLocalization(listener, this)

        // Wi-Fi is deferred: the app is asked for it and turns it on.
        withTimeout(5000) { while (requests.isEmpty()) delay(10) }
        // Exactly one request arrives: an optional link for Wi-Fi, tied to this session.
        assertEquals(listOf(Triple(session, FeatureRequest.Action.LINK_OPTIONAL, Type.WIFI)), requests.map { Triple(it.first, it.second.action, it.second.type) })
        assertFailsWith<IllegalArgumentException> { session.enableDeferredFeature(Type.TRACKING_POSE) }
        session.enableDeferredFeature(Type.WIFI)

        // The accelerometer in g.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensors[0]).setValues(floatArrayOf(0f, 0f, 9.81f)).setTimestamp(5_000_000).build(), sensors[0])
        // Read without waiting, so this relies on the write happening before
        // sendSensorEventToListeners returns; drop(1) leaves out the call's first argument.
        assertEquals(listOf(0, 0f, 0f, 1f), ShadowSelroLixCore.lastWrite("gipsWriteInertialSensorData")!!.drop(1))

        // A GPS fix 0.1 degrees south-west of the mock location: the first fix anchors the mock location.
        shadowOf(locationManager).simulateLocation(android.location.Location(GPS_PROVIDER).apply { latitude = 44.9; longitude = 8.9; accuracy = 5f })
        val fix = awaitWrite("gipsWriteLocation") { true }
        // Rounding to nine decimals removes floating-point noise: the fix at 44.9, 8.9 is written
        // as 45.0, 9.0, the mock location itself.
        assertEquals(listOf(45.0, 9.0), fix.subList(1, 3).map { Math.round(it as Double * 1e9) / 1e9 })
        // The last two arguments are the fix's 5 m accuracy, then 10.
        assertEquals(listOf(5f, 10), fix.takeLast(2))

        // A Wi-Fi scan: only the access point the core registered goes into the packet.
        app.getSystemService(WifiManager::class.java).let { wifi ->
            shadowOf(wifi).setScanResults(listOf("aa:bb:cc:dd:ee:ff" to -60, "11:22:33:44:55:66" to -50).map { (bssid, dbm) ->
                android.net.wifi.ScanResult().apply { BSSID = bssid; level = dbm } })
        }
        // The broadcast queues the receiver on the main looper, and idle runs it so the scan
        // results are read.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // Filtering on the second argument (10 here, 11 for the BLE write below) keeps the wait
        // from returning a different radio write; the packet carries emitter 17 at -60, and
        // 11:22:33:44:55:66, absent from the map, is left out.
        assertEquals(listOf<Byte>(4, 0, 0, 17, -60), awaitWrite("gipsWriteRadioSensorData") { it[1] == 10 }[2])

        // An iBeacon advertisement seen by the BLE scan.
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        // The scan starts asynchronously, so a result can only be injected once a callback is
        // registered.
        withTimeout(5000) { while (shadowOf(scanner).scanCallbacks.isEmpty()) delay(10) }
        // The beacon hex is cut into two-character pairs and turned into bytes inside the
        // advertisement, so the parsed record carries the same identifier as emitter 18 in the
        // map.
        val record = byteArrayOf(2, 1, 6, 0x1A, -1, 0x4C, 0, 2, 0x15) + beacon.chunked(2).map { it.toInt(16).toByte() } + byteArrayOf(-59)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(scanner).scanCallbacks.single().onScanResult(1, ScanResult(device, ScanRecord.parseFromBytes(record), -70, 6_000_000))
        // The -70 is the RSSI given to ScanResult, written next to emitter 18.
        assertEquals(listOf<Byte>(4, 0, 0, 18, -70), awaitWrite("gipsWriteRadioSensorData") { it[1] == 11 }[2])

        building.stopLocalization()
        // No calibration request or exception reached the listener during the whole session.
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun locationFromOsAndMockLocation(): Unit = runBlocking {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        // With fine location denied, the OS location is refused before any provider is read.
        assertFailsWith<MdkException.Sensor.NotAuthorized> { SpatialManager.getLocationFromOS() }
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The more accurate of the last GPS and network fixes.
        shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, android.location.Location(GPS_PROVIDER).apply { latitude = 45.1; longitude = 9.1; accuracy = 20f })
        shadowOf(locationManager).setLastKnownLocation(NETWORK_PROVIDER, android.location.Location(NETWORK_PROVIDER).apply { latitude = 45.2; longitude = 9.2; accuracy = 15f })
        // Network wins over GPS because its accuracy of 15 m is smaller than 20 m.
        assertEquals(listOf(45.2, 9.2, 15f), SpatialManager.getLocationFromOS()!!.let { listOf(it.latitude, it.longitude, it.accuracy) })
        SelroLix.setMockLocation(Location(9.3, 45.3))
        // Once set, the mock location replaces both providers' fixes.
        assertEquals(listOf(45.3, 9.3), SpatialManager.getLocationFromOS()!!.let { listOf(it.latitude, it.longitude) })
        // Set directly so both calls below meet the uninitialized check.
        SelroLix.isInitialized = false
        assertFailsWith<SelroLixException.NotInitialized> { SelroLix.setMockLocation(Location(9.3, 45.3)) }
        assertFailsWith<SelroLixException.NotInitialized> { SpatialManager.getLocationFromOS() }
    }

    @Test
    fun calibrationRequestedByTheCoreRunsOnTheDeviceSensors(): Unit = runBlocking {
        ShadowSelroLixCore.calibrationRequest = 2
        val building = building()
        // The core wants a fast magnetic calibration: no session runs, the listener is asked for one.
        assertFalse(building.startLocalization(listener, this).isAlive)
        withTimeout(5000) { while (events.isEmpty()) delay(10) }
        assertEquals(listOf("calibrate [MagneticFast]"), events)

        val progress = mutableListOf<Int>()
        // A turn about the z axis at 2 rad/s, one gyro sample every 20 ms, reports the covered share in percent.
        suspend fun turn() {
            progress.clear()
            CalibrationManager.beginCalibration(CalibrationType.MagneticFast, object : CalibrationListener {
                override suspend fun onProgress(percentage: Int, enough: Boolean) { progress += percentage }
            }, this)
            for (i in 0..100) shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensors[2]).setValues(floatArrayOf(0f, 0f, 2f)).setTimestamp(i * 20_000_000L).build(), sensors[2])
            withTimeout(5000) { while (progress.size < 2) delay(10) }
        }
        turn()
        // A running calibration blocks localization.
        assertFailsWith<MdkException.Busy> { building.startLocalization(listener, this) }
        CalibrationManager.abortCalibration()
        // Abort ends the calibration without computing it, so end finds nothing running and the
        // core's compute call is never made.
        assertFailsWith<MdkException.NotRunning> { CalibrationManager.endCalibration() }
        assertFalse("gipsComputeCalibration" in ShadowSelroLixCore.calls)
        // Ended before any sample: the core refuses the log, and the calibration is over all the same.
        CalibrationManager.beginCalibration(CalibrationType.MagneticFast, object : CalibrationListener {
            override suspend fun onProgress(percentage: Int, enough: Boolean) {}
        }, this)
        assertFailsWith<MdkException.Core.Calibration> { CalibrationManager.endCalibration() }
        // The failed end still closes the calibration, so abort finds nothing running.
        assertFailsWith<MdkException.NotRunning> { CalibrationManager.abortCalibration() }
        // A second calibration reports its own progress from the start; its end satisfies the core.
        val first = progress.toList()
        turn()
        // Equal lists show the second turn's percentages start over rather than continuing from
        // the first.
        assertEquals(first, progress)
        CalibrationManager.endCalibration()
        // After a successful end the core no longer asks for calibration, so the session now
        // starts alive.
        assertTrue(building.startLocalization(listener, this).isAlive)
        building.stopLocalization()
    }

    @Test
    fun aDeferredSensorIsNotStoppedAfterAnotherPeer() {
        // 0x40 marks Wi-Fi as deferred for every reader call below.
        SensorSource.deferredMask = 0x40
        val reader = SelroLix.sensorReader
        assertEquals(0x40, reader.readValue(1, 0x40)) // Wi-Fi deferred: asked of the app, not started
        reader.readValue(2, 0)
        reader.setFlags(2)
        reader.setFlags(1) // the Wi-Fi receiver was never registered, so it is not unregistered
        // Both peers are gone from flagsById after their setFlags calls.
        assertEquals(emptyMap<Int, Int>(), reader.flagsById)
    }
}
