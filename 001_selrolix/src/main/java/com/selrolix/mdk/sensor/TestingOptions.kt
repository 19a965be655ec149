package com.selrolix.mdk.sensor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "testing" server setting. All twelve elements are optional; absent ones get the defaults
 * below.
 */
@Serializable
class TestingOptions(
    @SerialName("filename") val fileName: String = "testing.json",
    @SerialName("code") val code: String? = null,
    val enabled: Boolean = false,
    @SerialName("override") val allowOverride: Boolean = false,
    val host: String = "0.0.0.0",
    val port: Int = 3765,
    // Each instance gets its own FeatureFlags when settings is absent.
    @SerialName("event") val settings: FeatureFlags = FeatureFlags(),
    @SerialName("delay") val timeout: Long = 0L,
    @SerialName("wait") val waitForGo: Boolean = false,
    // An absent entries field becomes a new empty array rather than null.
    @SerialName("mixed") val entries: Array<BootCommand> = arrayOf(),
    @SerialName("bootCommands") val bootCommands: String? = null,
    @SerialName("console") val logToConsole: Boolean = true,
)
