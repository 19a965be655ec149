package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

/**
 * Epoch seconds of the last handshake and the last building query, plus the last request time of
 * each map, tile, floor image and auxiliary file. Fields missing from decoded input fall back
 * to zero or an empty map.
 */
@Serializable
class ThrottlingState(
    var startTime: Long = 0L,
    var lastQueryEpoch: Long = 0L,
    // Each map is a fresh LinkedHashMap, so instances never share one and insertion order is kept.
    val buildingSyncTimes: MutableMap<String, Long> = LinkedHashMap(),
    val tileSyncTimes: MutableMap<String, Long> = LinkedHashMap(),
    val floorSyncTimes: MutableMap<String, Long> = LinkedHashMap(),
    val auxSyncTimes: MutableMap<String, Long> = LinkedHashMap(),
)
