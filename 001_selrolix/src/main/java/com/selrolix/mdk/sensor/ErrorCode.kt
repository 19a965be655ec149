package com.selrolix.mdk.sensor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Code of the error body the server sends with status 555. The serial names are the spellings on
 * the wire; valueOf takes the Kotlin names.
 */
@Serializable
internal enum class ErrorCode {
    @SerialName("NotFound")
    NOT_FOUND,
    @SerialName("DeviceIdMismatch")
    WRONG_ID,
    @SerialName("Failed")
    FAILED,
    @SerialName("DeviceDenied")
    DENIED,
    @SerialName("NotReady")
    NOT_READY,
}
