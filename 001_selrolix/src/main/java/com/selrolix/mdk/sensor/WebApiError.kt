package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

/**
 * Error body returned by the web API: a closed error code and a free-form message.
 */
@Serializable
internal data class WebApiError(
    val code: ErrorCode,
    val message: String,
)
