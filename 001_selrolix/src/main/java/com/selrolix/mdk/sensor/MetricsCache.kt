package com.selrolix.mdk.sensor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.random.Random
import kotlin.time.Clock

/**
 * In-memory cache of Bluetooth beacon telemetry records.
 *
 * [MetricsCache] accumulates per-beacon [TelemetryRecord] entries from
 * advertised headers and telemetry blocks, throttling updates according
 * to the active [BleTelemetryOptions] and randomly sub-sampling incoming
 * packets. Records can then be exported as a JSON snapshot filtered by
 * recency and size margins.
 */
object MetricsCache {
    /** Currently active telemetry options, or `null` when collection is idle. */
    var config: BleTelemetryOptions? = null

    var sessionPacketCount = 0

    var totalPacketCount = 0

    /** Timestamp (in milliseconds) used as cutoff for snapshot filtering. */
    var cutoffMillis = 0L

    /** Maps block keys to their beacon identifiers. */
    internal val keyToId = mutableMapOf<String, String>()

    /** Telemetry records indexed by beacon identifier. */
    internal val entries = mutableMapOf<String, TelemetryRecord>()

    /** Scope on which the sampled updates are launched. */
    internal val scope = CoroutineScope(Dispatchers.IO)

    /** Optional telemetry sink. */
    internal var sink: TelemetryUploader? = null

    /** Mutex guarding the cache from concurrent access. */
    internal val lock = Mutex()

    /**
     * Updates a telemetry record from an advertised header.
     *
     * Only applies when byte 3 of the header is at least 27. Honors the
     * iBeacon update interval configured in [options] and reads the
     * battery level from byte 30 of the header.
     *
     * @param bytes   raw advertised service data
     * @param key     stable beacon identifier
     * @param options active telemetry options used to gate updates
     */
    private fun updateFromHeader(
        bytes: ByteArray,
        key: String,
        options: BleTelemetryOptions
    ) {
        // The byte is read signed, so raw values 128 to 255 come out negative and fail the version
        // check. The header must hold at least 31 bytes.
        val protocolVersion = bytes[3].toInt()

        if (protocolVersion < 27)
            return

        val now = Clock.System.now().toEpochMilliseconds()

        // A new record starts with time 0, so its first update always passes the interval check.
        val metric = entries.getOrPut(key) { TelemetryRecord(key) }

        // The interval is in seconds; an interval of 10 blocks updates for 10000 ms after the last
        // one.
        if (metric.time != 0L && now - metric.time < options.iBeaconUpdateInterval * 1000)
            return

        // Masking keeps the battery value unsigned, 0 to 255.
        metric.batt = bytes[30].toInt() and 0xFF
        metric.time = now
    }

    /**
     * Updates a telemetry record from a telemetry block associated with
     * a previously resolved beacon [key].
     *
     * Honors the Eddystone update interval configured in [options] and
     * extracts battery level and temperature from the block payload.
     *
     * @param key     block key registered beforehand in [keyToId]
     * @param bytes   raw telemetry block bytes
     * @param offset  byte offset inside [bytes] where the block starts
     * @param options active telemetry options used to gate updates
     */
    private fun updateFromBlock(
        key: String,
        bytes: ByteArray,
        offset: Int,
        options: BleTelemetryOptions
    ) {
        // Unknown block keys are dropped without creating a record.
        val id = keyToId[key] ?: return
        val now = Clock.System.now().toEpochMilliseconds()

        val metric = entries.getOrPut(id) { TelemetryRecord(id) }

        if (metric.time != 0L && now - metric.time < options.eddystoneUpdateInterval * 1000)
            return

        // Big-endian 16-bit value; bytes 0x0B 0xB8 give 3000.
        metric.batt = ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
        // Signed 8.8 fixed point: the signed whole part plus the second byte as 1/256 fractions;
        // 0x17 0x80 gives 23.5, 0xFE 0x80 gives -1.5.
        metric.temp = bytes[offset + 4].toInt().toFloat() + (bytes[offset + 5].toInt() and 0xFF) / 256.0f
        metric.time = now
    }

    /**
     * Schedules an asynchronous update of [updateFromHeader] honoring
     * the configured [BleTelemetryOptions.sampleDrawChance] random
     * sub-sampling.
     *
     * @param key     stable beacon identifier
     * @param bytes   raw advertised header bytes
     */
    fun scheduleHeaderUpdate(key: String, bytes: ByteArray) {
        config?.let {
            // nextDouble returns values in [0, 1). A chance of 0.25 keeps about one packet in
            // four, 0 or below keeps none, and 1 or above keeps all.
            if (Random.nextDouble(0.0, 1.0) < it.sampleDrawChance)
                // Options are captured when scheduled, and the lock orders updates against
                // exports.
                scope.launch { lock.withLock { updateFromHeader(bytes, key, it) } }
        }
    }

    /**
     * Schedules an asynchronous update of [updateFromBlock] honoring
     * the configured [BleTelemetryOptions.sampleDrawChance] random
     * sub-sampling.
     *
     * @param key     block key registered beforehand
     * @param bytes   raw telemetry block bytes
     * @param offset  byte offset inside [bytes] where the block starts
     */
    fun scheduleBlockUpdate(key: String, bytes: ByteArray, offset: Int) {
        config?.let {
            if (Random.nextDouble(0.0, 1.0) < it.sampleDrawChance)
                scope.launch { lock.withLock { updateFromBlock(key, bytes, offset, it) } }
        }
    }

    /**
     * Builds a JSON serialized snapshot of the recent telemetry records.
     *
     * Records not newer than [cutoffMillis] are filtered out.
     * When more records than `maxCount` are available a uniformly random
     * subset of `maxCount` entries is selected; when fewer than
     * `minCount` are available, `null` is returned to signal that the
     * snapshot should be skipped.
     *
     * @param options active telemetry options driving the filtering thresholds
     * @return JSON encoded payload, or `null` when there are not enough samples
     */
    suspend fun exportSnapshot(options: BleTelemetryOptions): ByteArray? =
        lock.withLock {
            // Strictly newer only. With the default cutoff 0, this keeps every record updated at
            // least once.
            var metrics = entries.values.filter { it.time > cutoffMillis }

            // A maxCount of 0 or less means no cap. With maxCount 50 and 80 records, 50 random
            // ones are kept. The minCount check runs only when no cap applies.
            if (options.maxCount > 0 && metrics.size > options.maxCount) {
                metrics = metrics.shuffled().take(options.maxCount)
            } else if (metrics.size < options.minCount) {
                // Not enough metrics
                return@withLock null
            }

            // The records are encoded as a JSON array and returned as UTF-8 bytes.
            return@withLock Json.encodeToString(ListSerializer(TelemetryRecord.serializer()), metrics).toByteArray()
        }
}
