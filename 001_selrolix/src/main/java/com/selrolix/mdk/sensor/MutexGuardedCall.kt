/*
 * Holds the client's mutex around one named send, so calls sharing that client do not overlap; the
 * send's result is discarded.
 */
package com.selrolix.mdk.sensor

internal class MutexGuardedCall<T>(
    private val client: HttpSender<T>,
    private val name: String,
    private val action: suspend T.() -> Unit
) {
    suspend fun invoke() {
        val mutex = client.mutex
        mutex.lock()
        try {
            client.send(name, action)
        } finally {
            mutex.unlock()
        }
    }
}
