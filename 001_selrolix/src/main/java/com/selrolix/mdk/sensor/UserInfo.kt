/*
 * Serializable data class pairing a username with a password.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.Serializable

@Serializable
internal data class UserInfo(
    val username: String,
    val password: String,
)
