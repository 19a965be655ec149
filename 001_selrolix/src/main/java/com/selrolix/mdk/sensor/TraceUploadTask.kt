/*
 * Every interval, swaps the shared Logger queue for an empty list under Logger.mutex and posts the
 * taken batch as JSON to the trace endpoint. On any failure, the batch goes back to the front of
 * the queue, ahead of records logged meanwhile. The loop has no exit of its own and runs until its
 * coroutine is cancelled.
 */
package com.selrolix.mdk.sensor

import com.selrolix.SelroLixException.ServerError
import com.selrolix.mdk.MdkException
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** Upload logs in the network */
internal class TraceUploadTask(private val config: TraceOptions) {
    private val path = "Mobile/Trace"

    suspend fun run() = coroutineScope {
        val engine = NetworkEngine(false)

        // Waits before the first upload too, so nothing is sent at start; with intervalSeconds 30
        // the delay is 30000 ms.
        delay(config.intervalSeconds * 1000L)
        while (true) {
            // get elements to upload
            val listToSend = Logger.mutex.withLock {
                if (Logger.logQueue.isNotEmpty()) {
                    val batch = Logger.logQueue
                    // Replacing the list instead of copying it lets the lock be released before
                    // the network call.
                    Logger.logQueue = ArrayList()

                    batch
                } else null
            }

            if (listToSend != null) {
                try {
                    // A throw here, as from any later step, lands in the outer catch and requeues
                    // the batch.
                    NetworkChecks.checkConnectivity(!config.ignoreOfflineMode)
                    val bearer = engine.authenticate()
                    // failures of the request itself are converted before being handled below
                    val response = try {
                        engine.httpClient.post("${NetworkEngine.server}api/$path") {
                            contentType(ContentType.Application.Json)
                            bearerAuth(bearer)
                            setBody(listToSend)
                        }
                    } catch (e: Exception) {
                        throw SdkEnvironment.toNetworkException(e)
                    }
                    response.apply {
                        if (status.isSuccess()) {

                        } else if (status.value == 555) {
                            // Status 555 carries a WebApiError body whose code and message become
                            // the thrown exception.
                            val err = body<WebApiError>()

                            throw MdkException.toNetworkException(err.code, err.message)
                        } else {
                            throw ServerError(
                                path,
                                "${status}"
                            )
                        }
                    }
                } catch (e: Exception) {
                    // the upload failed: reinsert records to the front!
                    Logger.mutex.withLock {
                        // Index 0 keeps failed records ahead of those logged during the attempt,
                        // e.g. failed [a,b] plus new [c] gives [a,b,c].
                        Logger.logQueue.addAll(0, listToSend)
                    }
                }
            }

            delay(config.intervalSeconds * 1000L)
        }
    }
}
