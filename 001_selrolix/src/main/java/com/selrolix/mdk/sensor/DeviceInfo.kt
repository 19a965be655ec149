/*
 * Serializable description of a device: code, model, manufacturer and optional specs text.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo constructor(val code: String, val model: String, val manufacturer: String, val specs: String? = null)
