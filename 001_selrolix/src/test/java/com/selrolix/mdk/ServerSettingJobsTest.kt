/*
 * Turns on each server-driven service through the handshake settings given to s.start and follows
 * it to its effect: trace upload, usage log upload, BLE telemetry, handshake throttling and the
 * test harness command port. requests() hooks the server's log so a test can count calls, and
 * content() decodes the base64 content field of an upload. waitFor polls until a condition holds.
 * Logger, ThrottlingStore and the SelroLix options are global, so tearDown resets them and empties
 * the log queue under its mutex.
 */
package com.selrolix.mdk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.location.LocationManager
import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.UpgradeRequired
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.MetricsCache
import com.selrolix.mdk.sensor.ThrottlingState
import com.selrolix.mdk.sensor.TraceOptions
import com.selrolix.mdk.sensor.ThrottlingStore
import com.selrolix.mdk.sensor.TestHarness
import com.selrolix.stub.server.StubServer
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertFailsWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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

/** The services the server turns on through its settings, each from the handshake to its result. */
@RunWith(RobolectricTestRunner::class)
class ServerSettingJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val s = StandIns(tmp)

    @After fun tearDown() {
        s.stop()
        Logger.config = TraceOptions()
        // The queue is cleared under Logger.mutex, the same lock the tracing test holds while
        // reading it.
        runBlocking { Logger.mutex.withLock { Logger.logQueue.clear() } }
        ThrottlingStore.config = null
        ThrottlingStore.state = ThrottlingState()
        SelroLix.options = SelroLix.Options()
    }

    /**
     * Returns a thread-safe list that grows with every line the server logs.
     */
    private fun requests(server: StubServer) = CopyOnWriteArrayList<String>().also { l -> server.log = { l += it } }

    /**
     * Parses the body as JSON, takes its content string and Base64-decodes it to text.
     */
    private fun content(body: ByteArray) =
        Base64.getDecoder().decode(Json.parseToJsonElement(body.decodeToString()).jsonObject["content"]!!.jsonPrimitive.content).decodeToString()

    @Test fun tracingUploadIsRefusedAtTheLicenceCheckAndKeepsTheLines(): Unit = runBlocking {
        // Trace settings with an interval of 1, so uploads are tried soon after init.
        val log = requests(s.start("""{"tracing":{"remote":16,"interval":1}}"""))
        s.init()
        SelroLix.setOfflineMode(false)
        Logger.config = TraceOptions() // nothing more is queued
        // The upload authenticates first; a 401 there means no trace reaches api/Mobile/Trace.
        waitFor("an upload try") { log.any { "Authentication/Authenticate -> 401" in it } }
        assertTrue(s.server.received("api/Mobile/Trace").isEmpty())
        waitFor("the lines back in the queue") {
            Logger.mutex.withLock { // taken out of the queue, so no later try sends them
                // Both lines must be back, from init and from setOfflineMode, before the queue is
                // emptied.
                val q = Logger.logQueue.toList().also { if (it.size == 2) Logger.logQueue.clear() }
                q.size == 2 && q.any { it.startsWith("A:SelroLix.init(") } && "A:SelroLix.setOfflineMode(false)" in q
            }
        }
    }

    @Test fun usageLogOfOneRunIsSentAtTheNextInit(): Unit = runBlocking {
        // A malformed setting (ble_telemetry without its address) is skipped; the others still apply.
        val server = s.start("""{"ble_telemetry":{"interval":1},"usage_logger":{"address":"{url}usage","apiKey":"k","secret":"s"}}""")
        // ble_telemetry without an address leaves MetricsCache.config unset, while usage_logger
        // still applies.
        s.init()
        assertEquals(null, MetricsCache.config)
        // The enableInstantTracker call is written to this run's usage log.
        InstantTracker.enable(InstantTracker.Options("127.0.0.1"))
        SelroLix.shutdown()
        // The second init sends the earlier run's log.
        s.init()
        waitFor("the usage log") { server.received("usage").isNotEmpty() }
        assertTrue(content(server.received("usage").single()).startsWith("enableInstantTracker("))
        // After sending, no file starting with usage remains in the work directory.
        waitFor("the sent log deleted") { s.work.list()!!.none { it.startsWith("usage") } }
    }

    @Test fun bleTelemetryUploadsTheBeaconsSeenWhileLocalizing(): Unit = runBlocking {
        val server = s.start("""{"ble_telemetry":{"address":"{url}ble","apiKey":"k","secret":"s","interval":1,"minCount":1}}""")
        val app = s.context
        // The shadows give the device BLE, the location permissions, location turned on and an
        // enabled adapter, so that a scan can run.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // An iBeacon advertisement: flags, Apple manufacturer data (uuid, major, minor, tx power), battery 100.
        val uuid = "f7826da64fa24e988024bc5b71e0893e00010002"
        val adv = byteArrayOf(2, 1, 6, 27, -1, 76, 0, 2, 21) + uuid.chunked(2).map { it.toInt(16).toByte() } + byteArrayOf(-59, 100)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(adv), -60, 0L))
        s.init()
        // The session lists an emitter with the same uuid and runs without a sensors file.
        s.localize(this, emitters = """{"type":1,"uuid":"$uuid","id":18}""", sensorsFile = false) {
            waitFor("the telemetry packet") { server.received("ble").isNotEmpty() }
        }
        val records = Json.parseToJsonElement(content(server.received("ble").first())).toString()
        // The record must carry the uuid and battery 100 from the advertisement; on failure, the
        // message shows the records.
        assertTrue(records, """"uuid":"$uuid"""" in records && """"batt":100""" in records)
    }

    @Test fun throttlingSkipsHandshakesUntilReset(): Unit = runBlocking {
        // A handshake throttle of 3600 leaves the handshake from init as the only one until reset.
        val log = requests(s.start("""{"throttling":{"handshake":3600,"resetCode":"c"}}"""))
        s.init()
        // While throttled, requestAuthentication returns false without another handshake.
        assertFalse(SelroLix.requestAuthentication())
        assertEquals(1, log.count { "Mobile/Handshake" in it })
        // A wrong reset code is refused, and throttling stays on.
        assertFailsWith<InvalidArgument> { SelroLix.resetThrottling("wrong") }
        SelroLix.resetThrottling("c")
        assertTrue(SelroLix.requestAuthentication())
        assertEquals(2, log.count { "Mobile/Handshake" in it })
    }

    @Test fun testHarnessTakesCommandsOnItsLoopbackPort(): Unit = runBlocking {
        // Finds a free port by opening and closing a socket on port 0.
        val port = ServerSocket(0).use { it.localPort }
        s.start("""{"testing":{"enabled":true,"host":"127.0.0.1","port":$port,"wait":true,"bootCommands":"beta\n"}}""")
        // With wait set, init blocks until the harness gets go, so it runs on IO and is awaited
        // later.
        val init = async(Dispatchers.IO) { runCatching { s.init() } }
        lateinit var socket: Socket
        // Retries connecting until the listener accepts.
        waitFor("the command listener") { runCatching { socket = Socket("127.0.0.1", port) }.isSuccess }
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from other threads, so a crash while the harness stops
        // fails the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            // Asks init to fail with UpgradeRequired, then releases it with go; the boot command
            // beta has already set options.beta.
            socket.use { it.getOutputStream().write("requestExceptionOnInit:UpgradeRequired\ngo\n".toByteArray()) }
            assertTrue(init.await().exceptionOrNull() is UpgradeRequired)
            assertTrue(SelroLix.options.beta)
            assertFalse(SelroLix.isInitialized)
            TestHarness.scope.coroutineContext[Job]!!.children.forEach { it.join() } // the failed init halted the listener
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // No thread may have thrown while the harness stopped.
        assertEquals(emptyList<Throwable>(), uncaught)
        // Once connections are refused, the listener's socket is closed.
        waitFor("the listener closed") { runCatching { Socket("127.0.0.1", port).close() }.isFailure }
    }
}
