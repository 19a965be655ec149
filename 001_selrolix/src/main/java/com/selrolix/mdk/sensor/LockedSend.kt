/*
 * Sends under the sender's mutex, labelled "tracking data", and hands the Boolean result to
 * onResult while the lock is still held.
 */
package com.selrolix.mdk.sensor

internal class LockedSend<T>(
    private val sender: HttpSender<T>,
    private val body: suspend (T) -> Unit,
    private val onResult: suspend (Boolean) -> Unit
) {
    suspend fun send() {
        val mutex = sender.mutex
        mutex.lock()
        try {
            val result = sender.send("tracking data", body)
            onResult(result)
        } finally {
            mutex.unlock()
        }
    }
}
