/*
 * Defines the JSON body posted by ActivationClient.activate; each property name becomes a JSON
 * key.
 */
package com.selrolix.mdk.ar.private_

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

    @Serializable
    internal data class ActivationRequest(
        val os: String,
        // Always serialized, even though it has a default value
        @Required val lib: String = LIB_ID,
        val ver: String,
        val app: String,
        val device: String,
        val devKey: String,
        val authKey: String
    ) {
        companion object {
            /**
             * Sent as lib unless the caller passes another value.
             */
            private const val LIB_ID = "gipscore-ar"
        }
    }
