package com.selrolix.mdk

import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.InvalidLicense
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.MqttConnection
import com.selrolix.mdk.sensor.UsageLogger
import com.selrolix.mdk.spatial.Building
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlin.time.Clock

/**
 * Manages an MQTT connection and topic prefix for instant tracking.
 *
 * Tracking topics (all use the configured [Options.prefix], default `selrolix/`):
 * - `{prefix}start` -- published when localization starts.
 * - `{prefix}stop`  -- published when localization stops.
 *
 * The connection is opened when localization starts and closed when it stops.
 *
 * Requires [SelroLix.License.instantTracking]; throws [InvalidLicense] otherwise.
 */
public object InstantTracker {
    /**
     * Configuration for the MQTT connection used by [InstantTracker].
     *
     * @property address MQTT broker hostname or IP address.
     * @property port MQTT broker port (default `1883`).
     * @property username Broker username; null for anonymous access.
     * @property password Broker password; null if [username] is null.
     * @property keepAlive MQTT keep-alive interval (default `60`).
     * @property prefix Topic prefix for all tracking topics (default `"selrolix/"`).
     *   All topics are published under this prefix: `{prefix}start`, `{prefix}stop`.
     */
    @Serializable
    public class Options(
        public val address: String,
        public val port: Int = 1883,
        public val username: String? = null,
        public val password: String? = null,
        public val keepAlive: Int = 60,
        public val prefix: String = "selrolix/",
    )

    // A broker that cannot be reached fails only that connection: the failure is logged, and the
    // next localization connects again.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Logger.error("Instant tracking failed", e)
    })
    private var connection: MqttConnection? = null
    private var connecting: Job? = null
    private var options: Options? = null
    private var internallyEnabled: Boolean = false

    /**
     * Enables the MQTT instant-tracking module with the given configuration.
     *
     * MQTT connections are **not** opened immediately; the connection is
     * established when localization starts.
     *
     * @param options MQTT broker configuration.
     * @throws InvalidLicense if the current license does not include the instant-tracking feature.
     * @throws InvalidArgument if [Options.address] is blank.
     * @throws MdkException.Busy if the instant-tracker is already enabled.
     */
    public fun enable(options: Options) {
        // Initialization is checked first, so the license is read only after initialization.
        SelroLix.assertInit()

        // This checks options rather than internallyEnabled, so an internal enable also makes this
        // call fail with Busy.
        if (this.options != null) {
            throw MdkException.Busy()
        }

        if (!SelroLix.license.instantTracking) {
            throw InvalidLicense()
        }

        if (options.address.isBlank()) {
            throw InvalidArgument("address cannot be empty")
        }

        // A non-null password is logged only as "***"; a null password is logged as "null".
        Logger.writeLog(
            'A', 16,
            "InstantTracker.enable(${options.address}, ${options.port}, ${options.username}, ${options.password?.let { "***" }}, ${options.keepAlive}, ${options.prefix})", false
        )
        UsageLogger.logFile?.let { file ->
            val time = Clock.System.now().toEpochMilliseconds() / 1000L
            UsageLogger.appendLine(
                file,
                "enableInstantTracker($time, ${options.address})"
            )
        }

        // Options are stored only after every check passes, so a rejected call leaves the tracker
        // disabled.
        this.options = options
    }

    /**
     * Disables the MQTT module.
     *
     * @throws MdkException.NotRunning if the tracker was not enabled, or was enabled internally.
     */
    public fun disable() {
        SelroLix.assertInit()

        // A tracker enabled through enableInternal can only be cleared by shutdown, not by this
        // public call.
        if ((internallyEnabled) || (options == null)) {
            throw MdkException.NotRunning()
        }

        Logger.writeLog('A', 16, "InstantTracker.disable()", false)
        UsageLogger.logFile?.let { file ->
            val time = Clock.System.now().toEpochMilliseconds() / 1000L
            UsageLogger.appendLine(file, "disableInstantTracker($time)")
        }

        options = null
    }

    /**
     * This skips the license, busy and address checks and replaces any options already set.
     */
    internal fun enableInternal(options: Options) {
        this.options = options
        this.internallyEnabled = true
    }

    internal fun shutdown() {
        internallyEnabled = false
        options = null
    }

    internal fun notifyStartLocalization(building: Building?) {
        // Nothing is created when the tracker is not enabled.
        val opts = options ?: return
        val conn = MqttConnection(
            SelroLix.deviceId.orEmpty(),
            opts.address, opts.port, opts.username, opts.password, opts.keepAlive
        )
        // Connecting and publishing the start message run on the IO dispatcher, so this method
        // returns without waiting for the broker.
        connecting = scope.launch {
            conn.connect()
            conn.publish("${opts.prefix}start", "{}".encodeToByteArray())
        }
        // The connection is stored before connect completes, so a stop request can find it while
        // the connection is still pending; the stop waits for the connect.
        connection = conn
        building?.let { notifyBuildingChanged(it) }
    }

    internal fun notifyStopLocalization() {
        // A stop without a preceding start does nothing.
        val conn = connection ?: return
        // Cleared at once, so a start that follows keeps its own connection. A tracker disabled
        // meanwhile publishes no stop, but its connection is still closed.
        connection = null
        val prefix = options?.prefix
        val started = connecting
        scope.launch {
            started?.join()
            prefix?.let { conn.publish("${it}stop", "{}".encodeToByteArray()) }
            conn.disconnect()
        }
    }

    internal fun notifyLocationUpdated(@Suppress("unused") location: Location) { }

    internal fun notifyBuildingChanged(@Suppress("unused") building: Building?) { }

    internal fun notifyLevelChanged(@Suppress("unused") level: Int) { }

    internal fun notifyGeofenceEnter(@Suppress("unused") name: String) { }

    internal fun notifyGeofenceExit(@Suppress("unused") name: String) { }
}
