/*
 * Replays small sensors files through SensorFilePlayer and records every listener call through a
 * dynamic proxy, then compares the calls and their timing. play starts playback through readValue
 * and polls up to 5 s for the expected number of events. It then waits another 200 ms so any extra
 * event also shows up in the exact comparison, and calls setFlags(1).
 */
package com.selrolix.mdk.sensor

import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sensors-file replay: which fields each tag reads, the clock and ticks, the end of playback, the recorded pace. */
@RunWith(RobolectricTestRunner::class)
class SensorFileReaderTest {
    private val events = mutableListOf<List<Any?>>()
    private val times = mutableListOf<Long>()

    /** Records each call as [method, args...] (arrays as lists). */
    private val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SensorListener::class.java)) { p, m, args ->
        if (m.declaringClass == Any::class.java) return@newProxyInstance if (m.name == "equals") p === args[0] else System.identityHashCode(p)
        // Both lists are filled under one lock, so times[i] belongs to events[i] even if calls
        // come from several threads.
        synchronized(events) {
            times += System.nanoTime()
            // Method names are cut at the first underscore, and byte arrays become lists so that
            // equality compares their contents.
            events += listOf(m.name.substringBefore('_')) + args.map { if (it is ByteArray) it.toList() else it }
        }
        null
    } as SensorListener

    private fun play(text: String, fastForward: Boolean, count: Int): SensorFilePlayer {
        val file = File.createTempFile("sensors", ".txt").apply { writeText(text); deleteOnExit() }
        val reader = SensorFilePlayer(file.path, null, fastForward)
        reader.listeners += recorder
        // readValue is expected to echo 0x70007 back.
        assertEquals(0x70007, reader.readValue(1, 0x70007))
        val end = System.currentTimeMillis() + 5000
        while (synchronized(events) { events.size } < count && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(200)
        reader.setFlags(1)
        return reader
    }

    @Test
    fun replaysEachTagWithMonotonicTimeAndTicks() {
        play("""
            H;v1
            A;0;x;x;0.5;0.25;-1.0
            G;60;x;x;0.0;0.0;0.2
            S;150;x;x;45.1;9.2;120.0;1.0;2.0;5.0
            W;120;x;x;BAoLDA==
            B;250;x;x;BAABAg==
            Z3;260;x;x;3;2;

            A;300;x;x;1.0;1.0;1.0
        """.trimIndent(), fastForward = true, count = 8)
        // G arrives as inertial type 2 and A as type 0. S at 150 comes after a tick. W, recorded
        // at 120, is reported at 150, so time never goes back. The blank line ends playback, so
        // the A at 300 never arrives.
        assertEquals(listOf(
            listOf("onInertialSensorData", 0, 0, 0.5f, 0.25f, -1.0f),
            listOf("onInertialSensorData", 60, 2, 0.0f, 0.0f, 0.2f),
            listOf("onTick", 150),
            listOf("onLocationSensorData", 150, 45.1, 9.2, 120.0f, 1.0f, 2.0f, 5.0f, 0),
            listOf("onRadioSensorData", 150, 10, listOf<Byte>(4, 10, 11, 12)),
            listOf("onRadioSensorData", 250, 11, listOf<Byte>(4, 0, 1, 2)),
            listOf("onTick", 260),
            listOf("onInferredFloor", 260, 3, 2),
        ), events)
    }

    @Test
    fun keepsTheRecordedPaceUnlessFastForward() {
        play("A;0;x;x;1;1;1\nA;300;x;x;1;1;1\n", fastForward = false, count = 3)
        assertEquals(listOf(0, 300, 300), events.map { it[1] })
        // At the recorded pace the second call comes at least 280 ms after the first, near the 300
        // ms gap in the file.
        assertTrue((times[1] - times[0]) / 1_000_000 >= 280)
    }
}
