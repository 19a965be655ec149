/*
 * Runs sends against a generic engine. A send is skipped when offline mode is on or no internet is
 * detected. A failure inside the send block becomes a false result instead of a thrown exception.
 * execute launches a send on this sender's IO scope through LockedSend and passes it this sender.
 * The companion holds two lazily built senders, one over a configured ktor HttpClient and one over
 * a NetworkEngine.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.MdkException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class HttpSender<T>(private val engine: T) {
    internal val mutex = Mutex()
    /**
     * Every execute call launches into this one scope, which runs on the IO dispatcher.
     */
    internal val scope = CoroutineScope(Dispatchers.IO)
    
    /**
     * Returns false without calling block when offline or without internet. Otherwise it returns
     * true if block completes, or false after logging the message if block throws an Exception.
     */
    suspend fun send(message: String, block: suspend (T) -> Unit): Boolean {
        try {
            // Offline mode is checked first, so when both conditions hold only the offline-mode
            // warning is logged.
            if (NetworkEngine.offlineMode) throw MdkException.Network.OfflineMode()
            if (!SdkEnvironment.hasInternet()) throw MdkException.Network.NoInternet()
        } catch (e: MdkException.Network.OfflineMode) {
            Logger.warn("Skip sending $message: Offline mode enabled")
            return false
        } catch (e: MdkException.Network.NoInternet) {
            Logger.warn("Skip sending $message: No internet")
            return false
        }
        return try {
            block(engine)
            true
        } catch (e: Exception) {
            Logger.error("Error while sending $message: ${e.message}")
            false
        }
    }

    /**
     * Sends in the background, under the mutex; errorBlock gets the result of send while the
     * mutex is still held.
     */
    fun execute(executionBlock: suspend (T) -> Unit, errorBlock: suspend (Boolean) -> Unit) {
        scope.launch { LockedSend(this@HttpSender, executionBlock, errorBlock).send() }
    }
    
    companion object {
        /**
         * The client is built on first access, and later accesses reuse the same sender and
         * client.
         */
        internal val clientLazy = lazy {
            createClient()
        }
        
        /**
         * Creates a sender backed by an HttpClient with lenient JSON content negotiation and deflate/gzip content encoding.
         */
        private fun createClient(): HttpSender<HttpClient> {
            return HttpSender(HttpClient {
                install(ContentNegotiation) {
                    json(Json {
                        // Response fields that the target type lacks are ignored instead of making
                        // deserialization fail.
                        ignoreUnknownKeys = true
                    })
                }
                
                install(ContentEncoding) {
                    deflate()
                    gzip()
                }
            })
        }
        
        /**
         * Sender backed by a [NetworkEngine] instead of an HttpClient.
         */
        internal val fallbackClientLazy = kotlin.lazy {
            createDefaultClient()
        }
        
        private fun createDefaultClient(): HttpSender<NetworkEngine> {
            return HttpSender(NetworkEngine(false))
        }
    }
}
