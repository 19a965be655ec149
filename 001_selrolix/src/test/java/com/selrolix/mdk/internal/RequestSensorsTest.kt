/*
 * Checks CoreEventListener.requestSensors against a fake SensorSource whose three BitFlag sensors
 * log each switch, with wifi's switch-on returning false. Peer 1 starts with gnss on (bit 8,
 * 0x100) and peer 2 with acc (bit 0). The request asks for acc and wifi (0x41) plus bit 22.
 */
package com.selrolix.mdk.internal

import com.selrolix.mdk.Location
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.Quiet
import com.selrolix.mdk.sensor.BitFlag
import com.selrolix.mdk.sensor.SensorTimeCounter
import com.selrolix.mdk.sensor.SensorSource
import com.selrolix.mdk.spatial.Building
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** requestSensors while running: sensors switched only on a change, a failed one left out of the granted mask. */
class RequestSensorsTest {
    @Test
    fun grantsTheRequestLessTheSensorsThatFailed() {
        val log = mutableListOf<String>()
        val reader = object : SensorSource() {
            override val sensors = arrayOf(
                BitFlag(0, "acc", { log += "on acc"; true }) { log += "off acc" },
                BitFlag(6, "wifi", { m -> log += "on wifi $m"; false }) { log += "off wifi" },
                BitFlag(8, "gnss", { log += "on gnss"; true }) { log += "off gnss" })
            override fun setFlags(peerId: Int) {}
            override fun readValue(peerId: Int, value: Int) = 0
            override fun runWhenReady(block: () -> Unit) = block()
            override suspend fun awaitReady(): Location? = null
        }
        reader.flagsById[1] = 0x100
        reader.flagsById[2] = 0x1
        val place = Building("B1", "B", 1, emptyArray(), null, null, emptyList(), "b.map")
        place.sensorReader = reader
        place.locationSession = LocationSession(place)
        CoreEventListener.start(place, CoroutineScope(Dispatchers.Unconfined), Quiet())
        try {
            // 0x400041 without the failed wifi bit 0x40 gives 0x400001; acc, already on for peer
            // 2, is not switched again, and gnss, absent from the request, is switched off.
            assertEquals(0x400001, CoreEventListener.requestSensors(0x400041))
            assertEquals(listOf("on wifi true", "off gnss"), log)
            // Peer 1's stored mask is the granted one, not the requested one.
            assertEquals(0x400001, reader.flagsById[1])
            assertTrue(reader.timeSource is SensorTimeCounter)
        } finally {
            CoreEventListener.stop()
        }
        // Once the listener is stopped, the request comes back unchanged.
        assertEquals(0x40, CoreEventListener.requestSensors(0x40))
    }
}
