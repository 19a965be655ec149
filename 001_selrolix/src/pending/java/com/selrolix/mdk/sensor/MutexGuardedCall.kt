package com.selrolix.mdk.sensor

internal class MutexGuardedCall(
    private val session: HttpSender,
    private val key: String,
    private val block: suspend HttpSender.() -> Unit
) {
    suspend fun execute() {
        val mutex = session.mutex
        // The session mutex serialises sends; finally releases it even if send throws.
        mutex.lock()
        try {
            session.send(key, block)
        } finally {
            mutex.unlock()
        }
    }
}
