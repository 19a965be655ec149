/*
 * Decodes each server settings class with the default Json, once with every key set to a distinct
 * value and once from an empty or minimal object to pin the defaults. Keys often differ from field
 * names: handshake feeds syncWindowSeconds and resetThrow feeds resetCodeRequired. A changed
 * serial name therefore fails here.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.PacketPolicy
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each server setting decoded from its JSON keys: every key lands in its own field; absent keys take the defaults. */
class ServerSettingsTest {
    @Test
    fun decodesEachSetting() {
        // The distinct values 1 to 7 make a swapped mapping visible.
        val t = Json.decodeFromString<ThrottlingOptions>(
            """{"handshake":1,"query":2,"map":3,"tile":4,"image":5,"aux":6,"resetCode":"c","resetThrow":false,"lastUpdate":7,"deniedAuxTypes":[8,9]}""")
        // lastUpdate lands in minSyncEpoch as the Long 7L, while the others are Int.
        assertEquals(listOf<Any>(1, 2, 3, 4, 5, 6, 7L), listOf(t.syncWindowSeconds, t.queryIntervalSeconds, t.buildingIntervalSeconds,
            t.tileIntervalSeconds, t.floorIntervalSeconds, t.auxIntervalSeconds, t.minSyncEpoch))
        assertEquals(listOf("c", false, listOf(8, 9)), listOf(t.resetCode, t.resetCodeRequired, t.deniedAuxTypes))
        // When resetThrow is absent, the reset code is required.
        assertEquals(true, Json.decodeFromString<ThrottlingOptions>("{}").resetCodeRequired)

        val tr = Json.decodeFromString<TraceOptions>("""{"local":1,"remote":2,"interval":3,"ignoreOfflineMode":false,"ts":true}""")
        assertEquals(listOf(1, 2, 3, false, true), listOf(tr.localMask, tr.remoteMask, tr.intervalSeconds, tr.ignoreOfflineMode, tr.timestamps))
        val trDefault = Json.decodeFromString<TraceOptions>("{}")
        // Defaults: a 10-second interval, and offline mode ignored.
        assertEquals(listOf(10, true), listOf(trDefault.intervalSeconds, trDefault.ignoreOfflineMode))

        val te = Json.decodeFromString<TestingOptions>(
            """{"filename":"f","code":"c","enabled":true,"override":true,"host":"h","port":1,"delay":2,"wait":true,
               "mixed":["Location","Geofencing"],"bootCommands":"go:","console":false,
               "event":{"deferred":true,"instant":false,"usage":true,"trace":false}}""")
        // delay decodes into timeout as a Long, and wait into waitForGo.
        assertEquals(listOf<Any?>("f", "c", true, true, "h", 1, 2L, true, "go:", false),
            listOf(te.fileName, te.code, te.enabled, te.allowOverride, te.host, te.port, te.timeout, te.waitForGo, te.bootCommands, te.logToConsole))
        // The mixed names become BootCommand entries in the same order.
        assertArrayEquals(arrayOf(BootCommand.Location, BootCommand.Geofencing), te.entries)
        assertEquals(listOf(true, false, true, false),
            listOf(te.settings.notifyDeferred, te.settings.notifyInstant, te.settings.countUpdate, te.settings.logEvent))
        val teDefault = Json.decodeFromString<TestingOptions>("{}")
        assertEquals(listOf("testing.json", "0.0.0.0", 3765, true), listOf(teDefault.fileName, teDefault.host, teDefault.port, teDefault.logToConsole))

        val u = Json.decodeFromString<UploadConfig>("""{"address":"a","apiKey":"k","secret":"s","policy":"ALWAYS"}""")
        // policy is decoded by its enum name.
        assertEquals(listOf("a", "k", "s", PacketPolicy.ALWAYS), listOf(u.address, u.apiKey, u.secret, u.policy))

        val b = Json.decodeFromString<BleTelemetryOptions>(
            """{"address":"a","apiKey":"k","secret":"s","interval":1,"minCount":2,"maxCount":3,"maxPackets":4,"totalMaxPackets":5,
               "deviceDrawChance":0.5,"sampleDrawChance":0.25,"iBeaconUpdateInterval":6,"eddystoneUpdateInterval":7}""")
        assertEquals(listOf("a", "k", "s", 1, 2, 3, 4, 5, 0.5f, 0.25f, 6, 7), listOf(b.address, b.apiKey, b.secret, b.interval, b.minCount,
            b.maxCount, b.maxPackets, b.totalMaxPackets, b.deviceDrawChance, b.sampleDrawChance, b.iBeaconUpdateInterval, b.eddystoneUpdateInterval))
        // Only address is given, so the rest take defaults: interval 600, counts 3 to 100, 10
        // packets, 100 in total, device draw chance 1.0.
        val bDefault = Json.decodeFromString<BleTelemetryOptions>("""{"address":"a"}""")
        assertEquals(listOf(600, 3, 100, 10, 100, 1.0f), listOf(bDefault.interval, bDefault.minCount, bDefault.maxCount,
            bDefault.maxPackets, bDefault.totalMaxPackets, bDefault.deviceDrawChance))

        val h = Json.decodeFromString<HandshakeResult>(
            """{"configFile":"Y2Zn","configVersion":1,"modelCalibrationData":null,"modelCalibrationVersion":2,"settings":{"k":"v"},"settingsVersion":3}""")
        // Version fields decode into unsigned values, and data class equality compares all six
        // fields, including the null calibration data.
        assertEquals(HandshakeResult("Y2Zn", 1u, null, 2u, mapOf("k" to "v"), 3u), h)
    }
}
