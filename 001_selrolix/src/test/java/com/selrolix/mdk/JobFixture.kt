package com.selrolix.mdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.NetworkEngine
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.stub.core.ShadowSelroLixCore
import com.selrolix.stub.server.StubServer
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared start of the job tests: both stand-ins, SelroLix.init from behind the licence check (a granted token). */
abstract class JobFixture {
    @get:Rule val tmp = TemporaryFolder()
    protected lateinit var server: StubServer
    protected lateinit var work: File

    @Before fun start(): Unit = runBlocking {
        ShadowSelroLixCore.reset()
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        server = StubServer(tmp.root).start()
        NetworkEngine.server = server.url
        // What a granted activation for this key leaves: a valid access token.
        NetworkEngine.licenseKey = "devkey"
        NetworkEngine.defaultInstance.run { accessToken = "granted"; tokenExpiry = Clock.System.now().epochSeconds + 3600 }
        SdkEnvironment.initialize(context)
        work = File(SdkEnvironment.getWorkDirPath()).apply { deleteRecursively(); mkdirs() }
        SelroLix.init("devkey", null, context)
    }

    @After fun stop() {
        Feature.current = Feature.NONE
        if (SelroLix.isInitialized) SelroLix.shutdown()
        SelroLix.tearDown()
        server.stop()
    }

    /** A file of the server's data folder. */
    protected fun serve(path: String, text: String) = File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** A map file in the stand-in core's format: building [id], version 3, one floor F0 whose origin is (lon, 45.45). */
    protected fun map(id: String = "B1", lon: Double = 9.19, aux: String = "") =
        """{"id":"$id","name":"Main","version":3,"auxiliaryFiles":[$aux],"floors":[{"id":"F0","name":"G","level":0,"width":40.0,
           "height":20.0,"origin":[$lon,45.45],"topLeft":[$lon,45.4502],"bottomRight":[${lon + 0.0005},45.45]}]}"""
}
