package com.selrolix.mdk

import com.selrolix.mdk.sensor.NetworkEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Where the deferred tracker starts, fills and closes its chunk files (offline, so none is sent). */
@RunWith(RobolectricTestRunner::class)
class DeferredTrackerTest {
    private lateinit var dir: File

    @Before
    fun setUp() {
        dir = workDir()
        NetworkEngine.offlineMode = true
    }

    @After
    fun tearDown() {
        DeferredTracker.shutdown()
        NetworkEngine.offlineMode = false
    }

    /** Waits for the tracker's pending file work. */
    private fun drain() = runBlocking {
        val scope = DeferredTracker::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(null) as CoroutineScope
        scope.coroutineContext[Job]!!.children.toList().forEach { it.join() }
    }

    private fun chunks() = dir.list()!!.filter { "tracking_" in it }.map { it.replace(Regex("_\\d+_"), "_S_") }.sorted()

    @Test
    fun chunkLimits() {
        val today = (System.currentTimeMillis() / 86_400_000).toInt()
        fun options(beginDay: Int = 0, maxSpace: Int = 64) =
            DeferredTracker.Options("http://127.0.0.1:9/", beginDay = beginDay, maxSpace = maxSpace, chunkMaxSize = 0)

        // No chunk is started before the first day or without space.
        DeferredTracker.enableInternal(options(beginDay = today + 1))
        DeferredTracker.appendEvent("a")
        drain()
        DeferredTracker.enableInternal(options(maxSpace = 0))
        DeferredTracker.appendEvent("b")
        drain()
        assertEquals(emptyList<String>(), chunks())

        // 4096 MiB of space (beyond Int bytes); a chunk of chunkMaxSize 0 KiB is full after one record.
        DeferredTracker.enableInternal(options(maxSpace = 4096))
        DeferredTracker.appendEvent("c")
        drain()
        assertEquals(listOf("tmp_tracking_S_0.chunk"), chunks())
        DeferredTracker.appendEvent("d")
        drain()
        assertEquals(listOf("tmp_tracking_S_1.chunk", "tracking_S_0.chunk"), chunks())
        DeferredTracker.notifyStopLocalization()
        drain()
        assertEquals(listOf("tracking_S_0.chunk", "tracking_S_1e.chunk"), chunks())
        assertTrue(File(dir, dir.list()!!.first { it.endsWith("e.chunk") }).length() > 0)
    }
}
