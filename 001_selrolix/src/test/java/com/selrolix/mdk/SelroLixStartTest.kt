package com.selrolix.mdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException.ActivationDenied
import com.selrolix.SelroLixException.ActivationRequired
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.mdk.sensor.NetworkEngine
import com.selrolix.stub.core.ShadowSelroLixCore
import com.selrolix.stub.server.StubServer
import java.io.File
import kotlin.test.assertFailsWith
import kotlin.time.Clock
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** SelroLix.init against the server and core stand-ins: refused at the licence check, or from behind it. */
@RunWith(RobolectricTestRunner::class)
class SelroLixStartTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before fun setUp() {
        ShadowSelroLixCore.reset()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val handshake = tmp.newFolder("handshake")
        File(handshake, "config.3").writeText("version=3\n")
        File(handshake, "settings.json").writeText(
            """{"version":1,"settings":{"properties":{"greeting":"hello"},"resources":[{"name":"maps","version":2}]}}""")
        File(tmp.newFolder("resources", "maps.2"), "levels.txt").writeText("L0")
        server = StubServer(tmp.root).start()
        NetworkEngine.server = server.url
    }

    @After fun tearDown() {
        if (SelroLix.isInitialized) SelroLix.shutdown()
        SelroLix.tearDown()
        server.stop()
    }

    /** What a granted activation leaves: a valid access token. */
    private fun granted() = NetworkEngine.defaultInstance.run {
        accessToken = "granted"
        tokenExpiry = Clock.System.now().epochSeconds + 3600
    }

    @Test fun initRefusedAtLicenceCheck() {
        assertFailsWith<ActivationDenied> { runBlocking { SelroLix.init(KEY, "t", context) } }
        assertFalse(SelroLix.isInitialized)
        assertEquals("gipsDispose", ShadowSelroLixCore.calls.last())
    }

    @Test fun initBehindLicenceCheck(): Unit = runBlocking {
        granted()
        assertTrue(SelroLix.init(KEY, "t", context))
        assertEquals(3, IntArray(1).also { SelroLixCore.gipsGetConfigurationVersion(it) }[0])
        assertEquals("hello", SelroLix.getResourceString("greeting"))
        val maps = SelroLix.getResourceBundles().getValue("maps")
        assertEquals(2u, maps.version)
        assertEquals("L0", File(maps.path, "levels.txt").readText())

        assertTrue(SelroLix.requestAuthentication())
        SelroLix.setUser("user", "secret") // drops the token: the licence server is asked again, and refuses
        assertFailsWith<ActivationDenied> { SelroLix.requestAuthentication() }
        granted()
        SelroLix.resetUser()
        assertFailsWith<ActivationDenied> { SelroLix.requestAuthentication() }

        SelroLix.shutdown()
        assertFailsWith<NotInitialized> { SelroLix.getResourceString("greeting") }
    }

    @Test fun unreachableServerNeverActivated() {
        server.stop() // nothing listens at NetworkEngine.server now
        assertFailsWith<ActivationRequired> { runBlocking { SelroLix.init(KEY, null, context) } }
        assertFalse(SelroLix.isInitialized)
    }

    private companion object { const val KEY = "devkey" }
}
