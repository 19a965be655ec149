/*
 * Calls the handler once per value received from the executor's channel, and returns quietly on
 * cancellation or when the channel closes.
 */
package com.selrolix.mdk.ai.private_

import java.util.concurrent.CancellationException

internal class ChannelConsumer(
    private val queue: SerialExecutor,
    private val handler: suspend () -> Unit
) {
    suspend fun run() {
        try {
            for (e in queue.channel) handler()
        } catch (e: CancellationException) {
            // shutdown
        }
    }
}
