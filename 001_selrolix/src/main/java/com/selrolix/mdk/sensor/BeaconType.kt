package com.selrolix.mdk.sensor

/** The BLE beacon frame a [Sample] was read from. */
enum class BeaconType {
    iBeacon, Eddystone
}
