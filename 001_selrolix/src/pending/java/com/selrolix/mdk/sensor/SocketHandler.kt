/*
 * Hands a connected socket and its session options to TestHarness.handleClient.
 */
package com.selrolix.mdk.sensor

import io.ktor.network.sockets.Socket

class SocketHandler(private val session: TestingOptions, private val socket: Socket) {
    suspend fun handle() {
        TestHarness.handleClient(session, socket)
    }
}
