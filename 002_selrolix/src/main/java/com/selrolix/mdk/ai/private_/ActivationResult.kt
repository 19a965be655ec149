/*
 * Decoded success reply, where an absent settings field stays null.
 */
package com.selrolix.mdk.ai.private_

import kotlinx.serialization.Serializable

@Serializable
data class ActivationResult(
    val activationKey: String,
    val settings: String? = null
)
