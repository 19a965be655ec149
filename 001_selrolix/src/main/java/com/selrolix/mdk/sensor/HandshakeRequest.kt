/*
 * Kotlinx-serializable payload bundling app and device info with unsigned config, settings and
 * model-calibration version numbers.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

@Serializable
internal data class HandshakeRequest(
    val app: AppInfo,
    val device: DeviceInfo,
    val configVersion: UInt,
    val settingsVersion: UInt,
    val modelCalibrationVersion: UInt
)
