package com.selrolix.mdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.NetworkEngine
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.spatial.Building
import com.selrolix.stub.core.ShadowSelroLixCore
import com.selrolix.stub.server.StubServer
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The server and core stand-ins, and SelroLix.init from behind the licence check. */
internal class StandIns(private val tmp: TemporaryFolder) {
    val context get() = RuntimeEnvironment.getApplication()
    lateinit var server: StubServer
    /** The SDK's work folder (set by init). */
    val work get() = File(SdkEnvironment.getWorkDirPath())

    /** Starts the server stand-in; its handshake sends [settings] (a JSON object; `{url}` stands for the server's address). */
    fun start(settings: String = "{}"): StubServer {
        ShadowSelroLixCore.reset()
        device()
        server = StubServer(tmp.root).start()
        NetworkEngine.server = server.url
        File(tmp.newFolder("handshake"), "settings.json").writeText("""{"version":1,"settings":${settings.replace("{url}", server.url)}}""")
        return server
    }

    /** What a granted activation of the key leaves: a valid token, whose claims name the device. */
    fun granted() = NetworkEngine.defaultInstance.run {
        accessToken = "granted"
        tokenExpiry = Clock.System.now().epochSeconds + 3600
        deviceId = "dev-1"
    }

    /** SelroLix.init from what a granted activation of its key leaves. */
    suspend fun init(): Boolean {
        NetworkEngine.licenseKey = "devkey"
        granted()
        return SelroLix.init(NetworkEngine.licenseKey!!, "t", context)
    }

    fun stop() {
        Feature.current = Feature.NONE
        if (SelroLix.isInitialized) SelroLix.shutdown()
        SelroLix.tearDown()
        if (::server.isInitialized) server.stop()
    }

    /** A file of the server's data folder. */
    fun serve(path: String, text: String) = File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Runs [block] inside a localization of a one-floor building (BLE [emitters] as in the core stand-in's map
     * format), read from a sensors file that gives one fix, or with [sensorsFile] false from the device's sensors.
     */
    suspend fun localize(scope: CoroutineScope, emitters: String = "", sensorsFile: Boolean = true,
                         listener: LocationListener = Quiet(), block: suspend () -> Unit) {
        val map = tmp.newFile().apply { writeText(oneFloorMap(emitters)) }
        if (sensorsFile) SelroLix.setSensorFile(tmp.newFile().apply { writeText("A;0;x;x;0;0;-1\nS;120;x;x;45.0005;9.0005;0;0;0;4\n") }.path, fastForward = true)
        val building = Building("B1", "B", 1, emptyArray(), null, null, emptyList(), map.path)
        building.startLocalization(listener, scope)
        try { block() } finally { building.stopLocalization() }
    }
}

/** A map file in the stand-in core's format: building [id], version 3, one floor F0 whose origin is (lon, 45.45). */
internal fun map(id: String = "B1", lon: Double = 9.19, aux: String = "") =
    """{"id":"$id","name":"Main","version":3,"auxiliaryFiles":[$aux],"floors":[{"id":"F0","name":"G","level":0,"width":40.0,
       "height":20.0,"origin":[$lon,45.45],"topLeft":[$lon,45.4502],"bottomRight":[${lon + 0.0005},45.45]}]}"""

/** Building B1 with one floor at (9.0, 45.0) and [emitters], in the stand-in core's map format. */
internal fun oneFloorMap(emitters: String = "") = """{"id":"B1","name":"B","emitters":[$emitters],"floors":[{"id":"F0","name":"G",
    "level":0,"width":1,"height":1,"origin":[9.0,45.0],"topLeft":[9.0,45.001],"bottomRight":[9.001,45.0]}]}"""

/** A listener that takes the events it has to and drops them. */
internal open class Quiet : LocationListener {
    override suspend fun onCalibrationRequest(types: Array<CalibrationType>) {}
    override suspend fun onException(exception: SelroLixException) {}
}

/** The device's id, and its network with (or without) internet. */
internal fun device(internet: Boolean = true) {
    val context = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance().also { if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** The SDK's environment set up on this device; its work folder, emptied. */
internal fun workDir(): File {
    val context = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    SdkEnvironment.initialize(context)
    return File(SdkEnvironment.getWorkDirPath()).apply { deleteRecursively(); mkdirs() }
}

/** What a granted SelroLix.init leaves without a server: the core initialized on [workDir] with the event listener. */
internal fun behindCheck(): File {
    ShadowSelroLixCore.reset()
    val dir = workDir()
    assertEquals(0, SelroLixCore.gipsInit(RuntimeEnvironment.getApplication(), dir.path) or SelroLixCore.gipsSetEventListener(CoreEventListener))
    SelroLix.isInitialized = true
    return dir
}

/** Undoes [behindCheck], and drops a sensors file and a feature left running. */
internal fun leave() {
    if (SelroLix.isInitialized) SelroLix.resetSensorFile()
    SelroLix.isInitialized = false
    Feature.current = Feature.NONE
    Feature.owner = null
}

/** Waits up to 5 s for [done]. */
internal suspend fun waitFor(what: String, done: suspend () -> Boolean) {
    withTimeoutOrNull(5000) { while (!done()) delay(20) } ?: throw AssertionError("timed out waiting for $what")
}
