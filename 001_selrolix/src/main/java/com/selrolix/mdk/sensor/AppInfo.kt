/*
 * Holds app and OS details for serialization; @Required makes the defaulted name, version and OS
 * fields mandatory when decoding.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
internal data class AppInfo(
    @Required
    val name: String = "examplemdk",
    @Required
    val verCode: UInt = 1341u,
    @Required
    val verName: String = "3.7.0",
    val verCore: String,
    @Required
    val osName: String = "android",
    val osVersion: UInt,

    val tag: String?
)
