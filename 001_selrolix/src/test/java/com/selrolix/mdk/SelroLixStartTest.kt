/*
 * Covers SelroLix.init refused by the licence check, init that gets past it, and an unreachable
 * server. Before each test, setUp starts the server with a handshake holding one property and a
 * maps resource, and serves a config file and that resource's contents; tearDown stops everything
 * again.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException.ActivationDenied
import com.selrolix.SelroLixException.ActivationRequired
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.stub.core.ShadowSelroLixCore
import java.io.File
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SelroLix.init against the server and core stand-ins: refused at the licence check, or from behind it. */
@RunWith(RobolectricTestRunner::class)
class SelroLixStartTest {
    @get:Rule val tmp = TemporaryFolder()
    private val s = StandIns(tmp)

    @Before fun setUp() {
        // The handshake names one property and maps version 2, which initBehindLicenceCheck reads
        // back.
        s.start("""{"properties":{"greeting":"hello"},"resources":[{"name":"maps","version":2}]}""")
        // Config text that the core reports as configuration version 3 after init.
        s.serve("handshake/config.3", "version=3\n")
        s.serve("resources/maps.2/levels.txt", "L0")
    }

    @After fun tearDown() = s.stop()

    @Test fun initRefusedAtLicenceCheck() {
        // Called directly, without s.init, init is denied; it must leave SelroLix uninitialized,
        // with gipsDispose as the core's last call.
        assertFailsWith<ActivationDenied> { runBlocking { SelroLix.init(KEY, "t", s.context) } }
        assertFalse(SelroLix.isInitialized)
        assertEquals("gipsDispose", ShadowSelroLixCore.calls.last())
    }

    @Test fun initBehindLicenceCheck(): Unit = runBlocking {
        assertTrue(s.init())
        // The core writes its version into a one-element array.
        assertEquals(3, IntArray(1).also { SelroLixCore.gipsGetConfigurationVersion(it) }[0])
        assertEquals("hello", SelroLix.getResourceString("greeting"))
        val maps = SelroLix.getResourceBundles().getValue("maps")
        assertEquals(2u, maps.version)
        assertEquals("L0", File(maps.path, "levels.txt").readText())

        assertTrue(SelroLix.requestAuthentication())
        SelroLix.setUser("user", "secret") // drops the token: the licence server is asked again, and refuses
        assertFailsWith<ActivationDenied> { SelroLix.requestAuthentication() }
        // Even after granting on the server, resetting the user still ends in ActivationDenied.
        s.granted()
        SelroLix.resetUser()
        assertFailsWith<ActivationDenied> { SelroLix.requestAuthentication() }

        SelroLix.shutdown()
        // After shutdown, resource getters throw NotInitialized.
        assertFailsWith<NotInitialized> { SelroLix.getResourceString("greeting") }
    }

    @Test fun unreachableServerNeverActivated() {
        s.server.stop() // nothing listens at NetworkEngine.server now
        // With no server and no earlier activation, init fails with ActivationRequired.
        assertFailsWith<ActivationRequired> { runBlocking { SelroLix.init(KEY, null, s.context) } }
        assertFalse(SelroLix.isInitialized)
    }

    private companion object { const val KEY = "devkey" }
}
