package com.selrolix.mdk.sensor

internal class GuardedEvaluation<T>(
    private val session: HttpSender<T>,
    private val body: suspend (T) -> Unit,
    private val onResult: suspend (Boolean) -> Unit
) {
    suspend fun evaluate() {
        val mutex = session.mutex
        mutex.lock()
        try {
            val result = session.send("tracking data", body)
            // onResult runs while the mutex is held, so no other locked send interleaves.
            onResult(result)
        } finally {
            mutex.unlock()
        }
    }
}
