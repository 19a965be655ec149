/*
 * Runs the cached sink's loop, or does nothing when no sink is set.
 */
package com.selrolix.mdk.sensor

internal suspend fun runTelemetryUploader() { MetricsCache.sink?.runLoop() }
