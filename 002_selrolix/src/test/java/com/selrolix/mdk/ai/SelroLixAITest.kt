/*
 * Checks how SelroLixAI.init reacts to activation. A stub server's refusal, and a revoked marker
 * already stored in the config file, both end in ActivationDenied and leave the SDK uninitialized.
 * Shutdown clears the initialized flag, so a second shutdown fails. Each activation test points
 * the shared ActivationClient.server at its own address.
 */
package com.selrolix.mdk.ai

import android.provider.Settings
import com.selrolix.SelroLixException
import com.selrolix.mdk.ai.private_.ActivationClient
import com.selrolix.stub.server.StubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SelroLixAITest {
    @get:Rule val tmp = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun device() { // a device always has one; Robolectric starts without
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    @Test fun initRefusedByActivationServer() {
        // The server runs on files under the temporary folder; the finally block stops it even
        // when an assertion fails.
        val server = StubServer(tmp.root).start()
        try {
            ActivationClient.server = server.url
            assertFailsWith<SelroLixException.ActivationDenied> { runBlocking { SelroLixAI.init("devkey", null, context) } }
            assertFalse(SelroLixAI.isInitialized)
        } finally {
            server.stop()
        }
    }

    @Test fun revokedActivationRefusedWithoutServerCall() {
        // Stores a config whose second line is the revoked marker, in gipsmdk under the app's
        // external files directory.
        File(context.getExternalFilesDir(null), "gipsmdk").apply { mkdirs() }.resolve("gipsai.cfg").writeText("1\n_R3V0K3D_\n")
        // nothing listens there: a call would end in ActivationRequired, as no activation is held
        ActivationClient.server = "http://127.0.0.1:${ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }}/"
        assertFailsWith<SelroLixException.ActivationDenied> { runBlocking { SelroLixAI.init("devkey", null, context) } }
    }

    @Test fun shutdownDisposesEngine() {
        SelroLixAI.isInitialized = true // as a granted activation leaves it
        SelroLixAI.shutdown()
        // The first shutdown cleared isInitialized, so the second is refused with NotInitialized.
        assertFailsWith<SelroLixException.NotInitialized> { SelroLixAI.shutdown() }
    }
}
