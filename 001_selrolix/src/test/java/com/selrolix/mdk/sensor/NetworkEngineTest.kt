package com.selrolix.mdk.sensor

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.device
import com.selrolix.stub.core.ShadowSelroLixCore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.assertFailsWith
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Against a local server: Authenticate refuses (401), "Broken" answers 500, anything else 555 with an error body. */
@RunWith(RobolectricTestRunner::class)
class NetworkEngineTest {
    private val engine = NetworkEngine(false)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val status = if (path.endsWith("Authenticate")) 401 else if (path.endsWith("Broken")) 500 else 555
            val body = if (status == 555) """{"code":"NotReady","message":"later"}""".toByteArray() else ByteArray(0)
            ex.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer no body follows; otherwise the exact body size is
            // sent.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    @Before
    fun setUp() {
        ShadowSelroLixCore.reset()
        device()
        val app = RuntimeEnvironment.getApplication()
        SdkEnvironment.initialize(app)
        SelroLixCore.gipsInit(app, SdkEnvironment.getWorkDirPath())
        server.start()
        // Ends in a slash because the tests append paths such as api directly.
        NetworkEngine.server = "http://127.0.0.1:${server.address.port}/"
        NetworkEngine.licenseKey = "key1"
    }

    @After
    fun tearDown() {
        server.stop(0)
        NetworkEngine.server = NetworkEngine.defaultServer
    }

    @Test
    fun tokenCacheAndExpiry(): Unit = runBlocking {
        val now = Clock.System.now().epochSeconds
        engine.accessToken = "cached"
        // Two minutes left: the cached token is returned without a request.
        engine.tokenExpiry = now + 120
        assertEquals("cached", engine.authenticate())
        engine.tokenExpiry = now + 30 // under a minute left: the server is asked again, and refuses
        // The 401 from Authenticate is reported as ActivationDenied.
        assertFailsWith<SelroLixException.ActivationDenied> { engine.authenticate() }
        NetworkEngine.licenseKey = null // reported as such, not as an unreachable server
        assertFailsWith<SelroLixException.NotInitialized> { engine.authenticate() }
    }

    @Test
    fun serverErrorsMapped(): Unit = runBlocking {
        engine.accessToken = "cached"
        engine.tokenExpiry = Clock.System.now().epochSeconds + 3600
        val api = "${NetworkEngine.server}api"
        // The body's code NotReady picks the exception type, and its message "later" becomes the
        // exception message.
        assertEquals("later", assertFailsWith<MdkException.Network.BadResponse.NotReady> { engine.fetchOData("Buildings") }.message)
        val file = "${SdkEnvironment.getWorkDirPath()}/tmp_x".toPath()
        // downloadFile maps the same error body to the same exception.
        assertFailsWith<MdkException.Network.BadResponse.NotReady> { engine.downloadFile(api, "Mobile/DownloadMapFile", file) { _, _ -> } }
        // A 500 with no body becomes ServerError.
        assertFailsWith<SelroLixException.ServerError> { engine.fetchResource(api, "Broken") { _, _ -> } }
    }
}
