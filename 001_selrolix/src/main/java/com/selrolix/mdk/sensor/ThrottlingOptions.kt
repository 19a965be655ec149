package com.selrolix.mdk.sensor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "throttling" server setting. The six windows are in seconds (a negative one forbids the
 * request); lastUpdate is an epoch second before which recorded requests no longer count.
 */
@Serializable
class ThrottlingOptions(
    @SerialName("handshake") val syncWindowSeconds: Int = 0,
    @SerialName("query") val queryIntervalSeconds: Int = 0,
    @SerialName("map") val buildingIntervalSeconds: Int = 0,
    @SerialName("tile") val tileIntervalSeconds: Int = 0,
    @SerialName("image") val floorIntervalSeconds: Int = 0,
    @SerialName("aux") val auxIntervalSeconds: Int = 0,
    val resetCode: String? = null,
    // resetThrow defaults to true, not false, when absent; every other missing field
    // defaults to 0 or null.
    @SerialName("resetThrow") val resetCodeRequired: Boolean = true,
    @SerialName("lastUpdate") val minSyncEpoch: Long = 0L,
    @SerialName("deniedAuxTypes") val deniedAuxTypes: List<Int>? = null,
)
