/*
 * Wraps a suspending function so it can be invoked later through run.
 */
package com.selrolix.mdk.ai.private_

internal class ScopedRunner(private val function: suspend () -> Unit) {
    suspend fun run() = function()
}
