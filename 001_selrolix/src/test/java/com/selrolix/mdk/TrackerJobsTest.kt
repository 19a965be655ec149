package com.selrolix.mdk

import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.TraceOptions
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The trackers from their public calls: deferred chunks reach the server stand-in, instant start/stop reach an MQTT broker. */
@RunWith(RobolectricTestRunner::class)
class TrackerJobsTest {
    /**
     * A fresh folder per test; StandIns writes the server's data files and the handshake settings
     * into it.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val s = StandIns(tmp)
    /**
     * Broker and subscriber processes, destroyed and awaited after each test so no mosquitto
     * outlives it.
     */
    private val processes = mutableListOf<Process>()

    /**
     * Processes go first, then the SDK and server; Logger.config goes back to a default
     * TraceOptions because a test's handshake settings can change tracing.
     */
    @After fun tearDown() {
        processes.forEach { it.destroy(); it.waitFor() }
        s.stop()
        Logger.config = TraceOptions()
    }

    /**
     * Only closed chunks count: open ones are named tmp_tracking_, which this prefix filter leaves
     * out.
     */
    private fun completedChunks() = s.work.list()!!.filter { it.startsWith("tracking_") }

    @Test fun deferredTrackerRecordsAndUploads(): Unit = runBlocking {
        // Enabling before init is refused.
        assertFailsWith<NotInitialized> { DeferredTracker.enable(DeferredTracker.Options("x")) }
        val server = s.start("""{"tracing":{"local":2}}""") // warnings reach the log
        s.init()
        // A blank first option is rejected as an invalid argument.
        assertFailsWith<InvalidArgument> { DeferredTracker.enable(DeferredTracker.Options(" ")) }
        SelroLix.setOfflineMode(true) // closed chunks wait on disk
        // With chunkMaxSize 0 a chunk is full after one record, so the event appended below closes
        // the chunk holding the fix.
        DeferredTracker.enable(DeferredTracker.Options(server.url + "track", "k", "s", chunkMaxSize = 0))
        DeferredTracker.setExternalId("visitor-7")
        s.localize(this) {
            waitFor("the fix recorded") { s.work.list()!!.any { it.startsWith("tmp_tracking_") } }
            DeferredTracker.appendEvent("door", "open") // the full chunk (the fix) closes, the event starts the next
            waitFor("a closed chunk") { completedChunks().size == 1 }
            // the send that closing the chunk started has found the SDK offline, so forceSynchronization sends it
            waitFor("the offline send skipped") { ShadowLog.getLogsForTag("GIPSMDK").any { it.msg == "Skip sending tracking data: Offline mode enabled" } }
            // Clearing is refused while a localization runs.
            assertFailsWith<MdkException.Busy> { DeferredTracker.clear() }
            SelroLix.setOfflineMode(false)
            val progress = CompletableDeferred<Pair<Int, Int>>()
            // The callback gets a position and a count; one closed chunk is reported as 1 of 1.
            DeferredTracker.forceSynchronization { pos, count -> progress.complete(pos to count) }
            assertEquals(1 to 1, withTimeout(5000) { progress.await() })
            // Offline again, so the chunk closed when localization stops stays on disk for the
            // checks below.
            SelroLix.setOfflineMode(true)
        }
        // Exactly one body reached the track path, the forced send.
        val chunk = Json.parseToJsonElement(server.received("track").single().decodeToString()).jsonObject
        // deviceId is the one the granted token names (dev-1), and chunkId 0 is the first chunk.
        assertEquals(listOf("dev-1", "k", "0", "visitor-7"), listOf("deviceId", "apiKey", "chunkId", "externalId").map { chunk[it]!!.jsonPrimitive.content })
        val content = ByteBuffer.wrap(Base64.getDecoder().decode(chunk["content"]!!.jsonPrimitive.content))
        // Coordinates are stored as integers scaled by 10^7: 45.0005 becomes 450005000 and 9.0005
        // becomes 90005000, read at offsets 12 and 16.
        assertEquals(listOf(450005000, 90005000), listOf(content.getInt(12), content.getInt(16))) // header 10 bytes, record time 2
        waitFor("the last chunk closed") { completedChunks().size == 1 }
        // The remaining chunk ends with the door event written as name:value.
        assertTrue(File(s.work, completedChunks().single()).readBytes().decodeToString().endsWith("door:open"))
        // With no localization running, clear succeeds and deletes the closed chunks.
        DeferredTracker.clear()
        assertEquals(emptyList<String>(), completedChunks())
    }

    @Test fun instantTrackerPublishesStartAndStop(): Unit = runBlocking {
        // A free port, found by binding a socket and releasing it; the broker then listens there.
        val port = ServerSocket(0).use { it.localPort }
        val conf = tmp.newFile().apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\n") }
        // The broker runs verbose so its log shows each DISCONNECT together with the client id.
        val broker = ProcessBuilder("mosquitto", "-v", "-c", conf.path).redirectErrorStream(true).start()
        processes += broker
        val brokerLog = CopyOnWriteArrayList<String>()
        // Daemon threads drain each process's output into thread-safe lists that the waits below
        // poll.
        thread(isDaemon = true) { runCatching { broker.inputStream.bufferedReader().forEachLine { brokerLog += it } } }
        // The broker is up once a TCP connect succeeds.
        waitFor("the broker") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        // stdbuf -oL line-buffers the subscriber's output so each topic and payload line shows at
        // once; the topic filter shop/# takes everything under the prefix.
        val sub = ProcessBuilder("stdbuf", "-oL", "mosquitto_sub", "-d", "-v", "-h", "127.0.0.1", "-p", "$port", "-t", "shop/#").redirectErrorStream(true).start()
        processes += sub
        val lines = CopyOnWriteArrayList<String>()
        thread(isDaemon = true) { runCatching { sub.inputStream.bufferedReader().forEachLine { lines += it } } }
        // A message published before SUBACK could be missed, so the test waits for the
        // subscription.
        waitFor("the subscription") { lines.any { "SUBACK" in it } }

        s.start()
        s.init()
        // A port with nothing listening, so this first connection fails.
        val nobody = ServerSocket(0).use { it.localPort }
        InstantTracker.enable(InstantTracker.Options("127.0.0.1", nobody, prefix = "shop/"))
        s.localize(this) { } // no broker there: that connection fails, and the next localization connects again
        InstantTracker.disable()
        assertFailsWith<InvalidArgument> { InstantTracker.enable(InstantTracker.Options("")) }
        InstantTracker.enable(InstantTracker.Options("127.0.0.1", port, prefix = "shop/"))
        // A second enable while one is active is refused as Busy.
        assertFailsWith<MdkException.Busy> { InstantTracker.enable(InstantTracker.Options("127.0.0.1", port)) }
        s.localize(this) { waitFor("start published") { "shop/start {}" in lines } }
        InstantTracker.disable() // at once: the stop still goes out with the prefix
        waitFor("stop published") { "shop/stop {}" in lines }
        // Disabling when nothing is enabled is NotRunning.
        assertFailsWith<MdkException.NotRunning> { InstantTracker.disable() }

        InstantTracker.enable(InstantTracker.Options("127.0.0.1", port, prefix = "shop/"))
        s.localize(this) { // disabled while localizing: the stop still closes the connection
            waitFor("started again") { lines.count { it == "shop/start {}" } == 2 }
            InstantTracker.disable()
        }
        // The two connections that reached the broker each end in a DISCONNECT from dev-1, the
        // device id of the granted token.
        waitFor("both connections closed") { brokerLog.count { "Received DISCONNECT from dev-1" in it } == 2 }
    }
}
