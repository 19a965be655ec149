package com.selrolix.mdk

import kotlinx.serialization.Serializable

/** Send policy of the tracker, BLE telemetry and usage-log settings; only ALWAYS is known. */
@Serializable
enum class PacketPolicy { ALWAYS }
