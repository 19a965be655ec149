/*
 * Holds one beacon reading; Eddystone UUIDs get eight zeros appended.
 */
package com.selrolix.mdk.sensor

data class Sample(
    val type: BeaconType,
    val uuid: String,
    val rssi: Int
) {
    val normalizedUuid =
        if (type == BeaconType.Eddystone) uuid + "00000000"
        else uuid
}
