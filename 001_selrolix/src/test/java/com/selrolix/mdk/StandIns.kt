package com.selrolix.mdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.selrolix.SelroLixException
import com.selrolix.mdk.sensor.NetworkEngine
import com.selrolix.mdk.spatial.Building
import com.selrolix.stub.core.ShadowSelroLixCore
import com.selrolix.stub.server.StubServer
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The server and core stand-ins set up as in SelroLixStartTest, and SelroLix.init from behind the licence check. */
internal class StandIns(private val tmp: TemporaryFolder) {
    val context get() = RuntimeEnvironment.getApplication()
    lateinit var server: StubServer

    /** Starts the server stand-in; its handshake sends [settings] (a JSON object; `{url}` stands for the server's address). */
    fun start(settings: String = "{}"): StubServer {
        ShadowSelroLixCore.reset()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server = StubServer(tmp.root).start()
        NetworkEngine.server = server.url
        File(tmp.newFolder("handshake"), "settings.json").writeText("""{"version":1,"settings":${settings.replace("{url}", server.url)}}""")
        return server
    }

    /** SelroLix.init from what a granted activation of its key leaves: a valid token, whose claims name the device. */
    suspend fun init() {
        NetworkEngine.licenseKey = "devkey"
        NetworkEngine.defaultInstance.run {
            accessToken = "granted"
            tokenExpiry = Clock.System.now().epochSeconds + 3600
            deviceId = "dev-1"
        }
        SelroLix.init(NetworkEngine.licenseKey!!, "t", context)
    }

    fun stop() {
        if (SelroLix.isInitialized) SelroLix.shutdown()
        SelroLix.tearDown()
        if (::server.isInitialized) server.stop()
    }

    /**
     * Runs [block] inside a localization of a one-floor building (BLE [emitters] as in the core stand-in's map
     * format), read from a sensors file that gives one fix, or with [sensorsFile] false from the device's sensors.
     */
    suspend fun localize(scope: CoroutineScope, emitters: String = "", sensorsFile: Boolean = true, block: suspend () -> Unit) {
        val map = tmp.newFile().apply { writeText("""{"id":"B1","name":"B","emitters":[$emitters],"floors":[{"id":"F0","name":"G","level":0,
            "width":1,"height":1,"origin":[9.0,45.0],"topLeft":[9.0,45.001],"bottomRight":[9.001,45.0]}]}""") }
        if (sensorsFile) SelroLix.setSensorFile(tmp.newFile().apply { writeText("A;0;x;x;0;0;-1\nS;120;x;x;45.0005;9.0005;0;0;0;4\n") }.path, fastForward = true)
        val building = Building("B1", "B", 1, emptyArray(), null, null, emptyList(), map.path)
        building.startLocalization(object : LocationListener {
            override suspend fun onCalibrationRequest(types: Array<CalibrationType>) {}
            override suspend fun onException(exception: SelroLixException) {}
        }, scope)
        try { block() } finally { building.stopLocalization() }
    }
}

/** Waits up to 5 s for [done]. */
internal suspend fun waitFor(what: String, done: suspend () -> Boolean) {
    withTimeoutOrNull(5000) { while (!done()) delay(20) } ?: throw AssertionError("timed out waiting for $what")
}
