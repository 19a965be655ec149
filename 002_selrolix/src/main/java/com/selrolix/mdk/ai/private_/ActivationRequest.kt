/*
 * JSON body of an activation call. @Required makes os and lib serialize even though they keep
 * their defaults.
 */
package com.selrolix.mdk.ai.private_

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class ActivationRequest(
    @Required val os: String = "android",
    @Required val lib: String = "gipscore-ai",
    val ver: String,
    val app: String,
    val device: String,
    val devKey: String,
    val authKey: String
)
