package com.selrolix.mdk.sensor

import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TestServerAcceptor(
    private val config: TestingOptions
) {
    suspend fun run(scope: CoroutineScope) {
        val serverSocket = aSocket(TestHarness.selectorManager).tcp().bind(config.host, config.port)
        TestHarness.server = serverSocket

        Logger.writeLog('T',
            128,
            "[TESTING] Server listening on port: ${config.port}",
            config.logToConsole)

        try {
            // Accept clients until the server socket fails
            while (true) {
                val socket = TestHarness.server!!.accept()
                // Each client runs in its own coroutine, so accepting continues while it is
                // served.
                scope.launch {
                    SocketHandler(config, socket).handle()
                }
            }
        } catch (e: Throwable) {
            // The socket is closed and the error logged only while serverRunning is set;
            // otherwise run returns silently.
            if (TestHarness.serverRunning) {
                try {
                    TestHarness.server?.close()
                } catch (ignored: Throwable) {
                    // Ignore
                }
                Logger.logError("[TESTING] Socket error", e, config.logToConsole)
            }
        }
    }
}
