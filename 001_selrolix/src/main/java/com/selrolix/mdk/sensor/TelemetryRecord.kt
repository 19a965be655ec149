/*
 * Serializable record keyed by a fixed uuid, with mutable time defaulting to 0 and batt and temp
 * null until set.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

@Serializable
internal data class TelemetryRecord(
    val uuid: String,
    var time: Long = 0L,
    var batt: Int? = null,
    var temp: Float? = null
)
