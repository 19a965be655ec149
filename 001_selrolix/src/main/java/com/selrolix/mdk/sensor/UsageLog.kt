package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

/**
 * One usage log as sent to the usage-logger address: the Base64 CSV and its signature. All four
 * elements are required.
 */
@Serializable
internal class UsageLog(
    val deviceId: String?,
    val content: String,
    val apiKey: String,
    val signature: String,
)
