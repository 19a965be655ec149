/*
 * Runs a handler one call at a time on a dedicated thread, and the conflated channel merges
 * pending signals into one run.
 */
package com.selrolix.mdk.ai.private_

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.channels.Channel

internal class SerialExecutor {
    val channel = Channel<Unit>(Channel.CONFLATED)
    val dispatcher = newSingleThreadContext("GIPS-AI")
    val scope = CoroutineScope(dispatcher)

    var job: Job? = null

    /**
     * Runs [handler] on the worker thread once per signal sent to [channel], until shutdown.
     */
    fun start(handler: suspend () -> Unit) {
        job = scope.launch { ChannelConsumer(this@SerialExecutor, handler).run() }
    }

    fun shutdown(callback: () -> Unit) {
        // Does nothing if start was never called or a shutdown has already completed.
        job?.let {
            channel.close()
            // Cleanup is registered before cancel so it runs after the consumer ends, and the
            // thread is closed last, after the callback.
            it.invokeOnCompletion {
                job = null
                scope.cancel()
                callback()
                dispatcher.close()
            }
            it.cancel()
        }
    }
}
