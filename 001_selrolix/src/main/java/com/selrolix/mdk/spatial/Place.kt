package com.selrolix.mdk.spatial

import com.selrolix.mdk.DeferredTracker
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.InstantTracker
import com.selrolix.mdk.LocationListener
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.sensor.HttpSender
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.MetricsCache
import com.selrolix.mdk.sensor.MutexGuardedCall
import com.selrolix.mdk.sensor.runTelemetryUploader
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.sensor.SensorSource
import com.selrolix.mdk.sensor.TelemetryUploader
import com.selrolix.mdk.sensor.UsageLogger
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Represents a mapped location in which you can perform localization.
 *
 * To start the localization operation, see [startLocalization].
 */
abstract class Place {

    internal var sensorReader: SensorSource? = null
    internal var locationSession: LocationSession? = null

    /**
     * Starts the localization operation, delivering updates to the given [LocationListener].
     *
     * Suspends until the [LocationSession] is created.
     */
    @Throws(MdkException::class)
    abstract suspend fun startLocalization(
        listener: LocationListener,
        scope: CoroutineScope = SelroLix.defaultScope
    ): LocationSession?

    /**
     * Stops the locating operation.
     */
    @Throws(MdkException::class)
    abstract suspend fun stopLocalization()

    /** Finds the auxiliary files for the given purpose. */
    @Throws(MdkException::class)
    abstract fun findAuxiliaryFiles(purpose: AuxiliaryFile.Purpose, pattern: Regex? = null, depth: Int = 1): List<AuxiliaryFile>

    /** Returns the handles of the auxiliary files for the given purpose. */
    @Throws(MdkException::class)
    abstract fun getAuxiliaryFileHandles(purpose: AuxiliaryFile.Purpose): AuxiliaryFileHandle.Group

    internal fun notifyStartLocalization() {
        // Null for a universal place. It selects the universal log line and is passed as null to
        // both trackers.
        val building = (this as? Building)

        UsageLogger.logFile?.let { logfile ->
            UsageLogger.locationUpdateCount = 0
            // Whole seconds since the epoch; integer division truncates, so 1999 ms gives 1.
            val timestamp = (Clock.System.now().toEpochMilliseconds() / 1000)
            UsageLogger.appendLine(logfile, if (building != null) {
                "startIndoorLocalization($timestamp, ${building.id})"
            } else {
                "startUniversalLocalization($timestamp)"
            })
        }

        DeferredTracker.notifyStartLocalization(building)
        InstantTracker.notifyStartLocalization(building)

        MetricsCache.config?.let { config ->
            MetricsCache.sessionPacketCount = 0
            // Telemetry starts only while totalPacketCount is at most totalMaxPackets and the random
            // draw in [0, 1) is below deviceDrawChance. With a chance of 0.25, about one start in
            // four gets an uploader. A chance of 1.0 always passes and 0.0 never does.
            if ((MetricsCache.totalPacketCount <= config.totalMaxPackets) && !(Random.nextDouble(0.0, 1.0) >= config.deviceDrawChance)) {
                // Either the apiKey or the secret is enough to build the uploader.
                if (config.apiKey != null || config.secret != null) {
                    MetricsCache.sink = TelemetryUploader(config)
                    MetricsCache.scope.launch { runTelemetryUploader() }
                } else {
                    Logger.warn("Abort ble telemetry: apiKey or secret not specified")
                }
            }
        }

        // Uploads the pending "gd_" debug files in name order, deleting each one once sent.
        val sender = HttpSender.fallbackClientLazy.value
        sender.scope.launch { MutexGuardedCall(sender, "debug file") {
            val fs = FileSystem.SYSTEM
            // Only names starting with "gd_" are uploaded, and the name order sets the send order.
            val list = fs.list(SdkEnvironment.getWorkDirPath().toPath()).filter { it.name.startsWith("gd_") }.sortedBy { it.name }
            if (list.isNotEmpty()) {
                Logger.debug("Sending ${list.size} debug files")
                list.forEach { path ->
                    val bytes = fs.source(path).buffer().use { it.readByteArray() }
                    // The file is deleted only after uploadFile returns. If the upload throws,
                    // this file and the later ones stay for the next start.
                    uploadFile(path.name, bytes)
                    fs.delete(path)
                }
            }
        }.invoke() }
    }

    internal fun notifyStopLocalization() {
        val isBuilding = this is Building

        UsageLogger.logFile?.let { logfile ->
            val timestamp = (Clock.System.now().toEpochMilliseconds() / 1000)
            UsageLogger.appendLine(logfile, if (isBuilding) {
                "stopIndoorLocalization($timestamp, ${UsageLogger.locationUpdateCount})"
            } else {
                "stopUniversalLocalization($timestamp, ${UsageLogger.locationUpdateCount})"
            })
        }

        DeferredTracker.notifyStopLocalization()
        InstantTracker.notifyStopLocalization()
        // Clear the running flag on the current uploader before dropping the reference.
        MetricsCache.sink?.running = false

        MetricsCache.sink = null
    }

    internal fun startLocationSession(): LocationSession =
        LocationSession(this).also { locationSession = it }

    internal fun stopLocationSession() {
        // Holders of the returned session see it marked not alive once it is no longer current.
        locationSession?.isAlive = false
        locationSession = null
    }
}
