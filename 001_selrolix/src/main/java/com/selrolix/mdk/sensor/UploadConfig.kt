package com.selrolix.mdk.sensor

import com.selrolix.mdk.PacketPolicy
import kotlinx.serialization.Serializable

/**
 * The "usage_logger" server setting: where the usage logs go and the key pair that signs them.
 * Absent fields are null, and policy is ALWAYS.
 */
@Serializable
class UploadConfig(
    val address: String? = null,
    val apiKey: String? = null,
    val secret: String? = null,
    val policy: PacketPolicy = PacketPolicy.ALWAYS,
)
