package com.selrolix.mdk.sensor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "tracing" server setting. local and remote are bit masks of the entries that go to logcat
 * and to the uploaded trace; interval is in seconds.
 */
@Serializable
class TraceOptions(
    @SerialName("local") val localMask: Int = 0,
    @SerialName("remote") val remoteMask: Int = 0,
    @SerialName("interval") val intervalSeconds: Int = 10,
    @SerialName("ignoreOfflineMode") val ignoreOfflineMode: Boolean = true,
    @SerialName("ts") val timestamps: Boolean = false,
)
