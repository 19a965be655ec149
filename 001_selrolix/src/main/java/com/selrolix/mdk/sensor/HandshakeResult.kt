package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

/**
 * Answer of Mobile/Handshake. Every element is required; the core configuration and the model
 * calibration come Base64-encoded.
 */
@Serializable
internal data class HandshakeResult(
    val configFile: String?,
    val configVersion: UInt,
    val modelCalibrationData: String?,
    val modelCalibrationVersion: UInt,
    val settings: Map<String, String>?,
    val settingsVersion: UInt,
)
