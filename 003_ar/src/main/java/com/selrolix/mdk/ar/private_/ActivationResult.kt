/*
 * Holds the decoded activation response; settings is null when absent.
 */
package com.selrolix.mdk.ar.private_

import kotlinx.serialization.Serializable

    @Serializable
    data class ActivationResult(
        val activationKey: String,
        val settings: String? = null
    )
