package com.selrolix.mdk.sensor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which consumers also get the events injected by the test harness; all flags default to false.
 */
@Serializable
class FeatureFlags(
    @SerialName("deferred") val notifyDeferred: Boolean = false,
    @SerialName("instant") val notifyInstant: Boolean = false,
    @SerialName("usage") val countUpdate: Boolean = false,
    @SerialName("trace") val logEvent: Boolean = false,
)
