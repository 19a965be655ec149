/*
 * Tests ThrottlingStore's sync and aux windows. Each case decodes a config from JSON and writes
 * the state's timestamps directly. It then checks that the handshake time stored by markSynced is
 * read back by setConfig once the in-memory state is cleared. throttled() always sets the config
 * before touching state. tearDown resets both singletons, so no window or timestamp carries over
 * to the next test.
 */
package com.selrolix.mdk.sensor

import android.provider.Settings
import kotlin.time.Clock
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThrottlingStoreTest {
    /**
     * Captured once, so every timestamp and window below is measured from the same instant.
     */
    private val now = Clock.System.now().epochSeconds
    private val aux = AuxFileInfo(1, "m.bin")

    /** Handshake and aux request made [ago] seconds back, with lastUpdate 1000 s back. */
    private fun throttled(handshake: Int, auxWindow: Int, ago: Long): List<Boolean> {
        ThrottlingStore.setConfig(Json.decodeFromString("""{"handshake":$handshake,"aux":$auxWindow,"lastUpdate":${now - 1000},"deniedAuxTypes":[2]}"""))
        ThrottlingStore.state.startTime = now - ago
        ThrottlingStore.state.auxSyncTimes[aux.pattern] = now - ago
        return listOf(ThrottlingStore.isSyncDue(), ThrottlingStore.isAuxThrottled(aux))
    }

    @After fun tearDown() {
        ThrottlingStore.config = null
        ThrottlingStore.state = ThrottlingState()
    }

    @Test
    fun throttlingWindows() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device1")
        SdkEnvironment.initialize(app)
        assertEquals(listOf(true, true), throttled(3600, 3600, 900))
        // 1100 s back is earlier than lastUpdate (1000 s back), so both checks give false even
        // inside 3600 s windows.
        assertEquals(listOf(false, false), throttled(3600, 3600, 1100)) // before lastUpdate
        // A 600 s handshake window ended 300 s ago, so only the first result changes.
        assertEquals(listOf(false, true), throttled(600, 3600, 900))
        assertEquals(listOf(true, false), throttled(3600, 600, 900))

        ThrottlingStore.state = ThrottlingState()
        // A fresh state holds no start or aux times, so neither check holds.
        assertFalse(ThrottlingStore.isSyncDue() || ThrottlingStore.isAuxThrottled(aux)) // nothing recorded
        ThrottlingStore.markSynced()
        ThrottlingStore.state = ThrottlingState()
        // The state was just cleared, so the true result below can only come from the time
        // markSynced persisted.
        ThrottlingStore.setConfig(ThrottlingStore.config!!) // reads the handshake time back from gipsth.dat
        assertTrue(ThrottlingStore.isSyncDue())
        assertTrue(ThrottlingStore.isAuxAllowed(aux))
        assertFalse(ThrottlingStore.isAuxAllowed(AuxFileInfo(2, "m.bin")))
    }
}
