package com.selrolix.mdk.sensor

import com.selrolix.mdk.PacketPolicy
import kotlinx.serialization.Serializable

/**
 * The "ble_telemetry" server setting. address is the only required element; without it,
 * decoding throws MissingFieldException. interval and the update intervals are in seconds.
 */
@Serializable
class BleTelemetryOptions(
    val address: String,
    val apiKey: String? = null,
    val secret: String? = null,
    val policy: PacketPolicy = PacketPolicy.ALWAYS,
    val interval: Int = 600,
    val minCount: Int = 3,
    val maxCount: Int = 100,
    val maxPackets: Int = 10,
    val totalMaxPackets: Int = 100,
    val deviceDrawChance: Float = 1.0f,
    val sampleDrawChance: Float = 1.0f,
    val iBeaconUpdateInterval: Int = 10,
    val eddystoneUpdateInterval: Int = 10,
)
