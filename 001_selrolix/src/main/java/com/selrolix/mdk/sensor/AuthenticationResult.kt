/*
 * Holds a token and a key as one value that kotlinx.serialization can encode and decode.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationResult(val token: String, val key: String)
