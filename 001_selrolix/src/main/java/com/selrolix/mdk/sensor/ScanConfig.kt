package com.selrolix.mdk.sensor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "tracing" server setting. local and remote are bit masks of the entries that go to logcat
 * and to the uploaded trace; interval is in seconds.
 */
@Serializable
class ScanConfig(
    @SerialName("local") val minSamples: Int = 0,
    @SerialName("remote") val offset: Int = 0,
    @SerialName("interval") val intervalSeconds: Int = 10,
    @SerialName("ignoreOfflineMode") val enabled: Boolean = true,
    @SerialName("ts") val verbose: Boolean = false,
)
