/*
 * Serializable wrapper around a single generic value field, registered under a fixed serial name.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.selrolix.mdk.internal.dto.OdataResponse")
data class OdataResponse<T>(
    val value: T,
) where T:Any? {
}
