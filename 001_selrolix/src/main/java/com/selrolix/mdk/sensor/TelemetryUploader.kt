/*
 * Periodically uploads cached BLE telemetry snapshots as signed JSON until a packet limit is
 * passed or running is cleared. Each cycle waits config.interval seconds, then takes a snapshot
 * from MetricsCache, Base64-encodes it, signs the encoded text with the secret and posts it
 * through HttpSender's shared client.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.SelroLix
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.delay

internal class TelemetryUploader(
    private val config: BleTelemetryOptions
) {
    /**
     * Setting this false from outside ends the loop at its next check, after the current delay.
     */
    var running = true
    @OptIn(ExperimentalTime::class, ExperimentalEncodingApi::class)
    suspend fun runLoop() {
        delay(config.interval * 1000L)
        while (true) {
            if (!running) break
            // The checks use strict greater-than, so with maxPackets 10 a send still happens at
            // count 10, and the loop stops only once the count reaches 11.
            if (MetricsCache.sessionPacketCount > config.maxPackets || MetricsCache.totalPacketCount > config.totalMaxPackets) {
                running = false
                break
            }
            MetricsCache.exportSnapshot(config)?.also { packet ->
                HttpSender.clientLazy.value.send("ble telemetry") { client ->
                    val device = SelroLix.deviceId
                    if (config.apiKey == null || config.secret == null || device == null) {
                        Logger.error("Unable to send ble telemetry ${packet.size}")
                        return@send
                    }
                    val encoded = Base64.Default.encode(packet)
                    val signature = SafeFiles.generateToken(config.secret, encoded)
                    val body = TelemetryPacket(device, encoded, config.apiKey, signature)
                    val response = client.post(config.address) {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }
                    if (response.status.isSuccess()) {
                        Logger.writeLog('S', 256, "Sent ble telemetry ${packet.size}", false)
                    } else {
                        Logger.error("Failed to send ble telemetry ${packet.size}: ${response.status}")
                    }
                    // The counters and cutoff advance after any completed post, successful or not.
                    // A missing key, secret or device id returns earlier and leaves them
                    // unchanged.
                    MetricsCache.sessionPacketCount += 1
                    MetricsCache.totalPacketCount += 1
                    MetricsCache.cutoffMillis = Clock.System.now().toEpochMilliseconds()
                }
            }
            delay(config.interval * 1000L)
        }
    }
}
