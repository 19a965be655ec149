/*
 * Buffers location fixes and named events as compact binary records in per-session chunk files in
 * the SDK work directory, then uploads the finished chunks as signed JSON. Localization callbacks
 * and the public event API feed records through a single mutex-guarded coroutine path that opens,
 * appends to and seals chunk files, while a running byte total enforces a disk quota. Sealing a
 * chunk renames its temporary file to a "tracking" name and starts an upload of every sealed file.
 * Each file is deleted after its upload attempt. `init` must run first so the quota total reflects
 * chunks left on disk by earlier runs.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.InvalidLicense
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.HttpSender
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.SafeFiles
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.sensor.UsageLogger
import com.selrolix.mdk.spatial.Building

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlin.io.encoding.Base64
import kotlin.math.min
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

import okio.Buffer
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

object DeferredTracker {

    /**
     * The units follow from their use below. The day bounds are inclusive and compared with whole
     * days since the epoch. `maxSpace` is in MiB, `chunkMaxSize` in KiB and `chunkMaxTime` in
     * seconds. `minDist` and `minInterval` are compared with the location distance and timestamp
     * difference.
     */
    @Serializable
    class Options(
        val address: String,
        val apiKey: String? = null,
        val secret: String? = null,
        val policy: PacketPolicy = PacketPolicy.ALWAYS,
        val beginDay: Int = 0,
        val endDay: Int = Int.MAX_VALUE,
        val maxSpace: Int = 64,
        val minDist: Float = 0.2f,
        val minInterval: Int = 500,
        val chunkMaxTime: Int = 300,
        val chunkMaxSize: Int = 1024,
        val geofencing: Boolean = false,
        val sendOnlyExisting: Boolean = false
    )

    /**
     * The JSON body posted for one chunk. `content` is the Base64 text of the file bytes, and
     * `signature` is computed from `secret` and that text. `chunkId` has bit 0x8000 set when the
     * chunk was the last of its session.
     */
    @Serializable
    class ChunkFile(
        val deviceId: String,
        val content: String,
        val apiKey: String,
        val signature: String,
        val chunkId: Int,
        val sessionCode: Long,
        val externalId: String? = null
    )

    /**
     * Starts data collection for asynchronous sending to the server
     * @param options data collection options
     */
    fun enable(options: Options) {
        Feature.assertIdle()
        /**
         * Only one configuration can be active. It is cleared again by `disable` or `shutdown`.
         */
        if (DeferredTracker.options != null)
            throw MdkException.Busy()
        if (!SelroLix.license.deferredTracking)
            throw InvalidLicense()
        if (options.address.isBlank())
            throw InvalidArgument("address cannot be empty")
        /**
         * The secret is masked in the log, and a null secret is logged as null.
         */
        Logger.writeLog('A', 16, "DeferredTracker.enable(${options.address}, ${options.apiKey}, ${options.secret?.let { "***" }}, ${options.policy}, ${options.beginDay}, ${options.endDay}, ${options.maxSpace}, ${options.minDist}, ${options.minInterval}, ${options.chunkMaxTime}, ${options.chunkMaxSize})", false)
        UsageLogger.logFile?.let { file ->
            val timestamp = Clock.System.now().toEpochMilliseconds() / 1000
            UsageLogger.appendLine(
                file, "enableDeferredTracker($timestamp, ${options.address})"
            )
        }
        /**
         * Setting `options` is what turns collection on, because every notify and append path
         * returns early while it is null.
         */
        DeferredTracker.options = options
    }

    /** Stops data collection */
    fun disable() {
        Feature.assertIdle()
        // A configuration installed through `enableInternal` cannot be removed here. Only
        // `shutdown` clears it.
        if (internallyEnabled || options == null)
            throw MdkException.NotRunning()
        Logger.writeLog('A', 16, "DeferredTracker.disable()", false)
        UsageLogger.logFile?.let { file ->
            val timestamp = Clock.System.now().toEpochMilliseconds() / 1000
            UsageLogger.appendLine(
                file, "disableDeferredTracker($timestamp)"
            )
        }
        options = null
    }

    /**
     * Attempts to immediately send the data to the server. All data is deleted from the disk, so if sending
     * fails, data that's already been sent will not be resent
     * @param progress callback to show sending progress
     */
    fun forceSynchronization(progress: (Int, Int) -> Unit) {
        SelroLix.assertInit()
        Logger.writeLog('A', 16, "DeferredTracker.forceSynchronization()", false)
        // The upload runs through `trySend` with the given progress callback. Calling without an
        // active configuration throws instead.
        options?.let { trySend(it, progress) } ?: run {
            throw MdkException.NotRunning()
        }
    }

    /**
     * Deletes all data
     */
    fun clear() {
        Feature.assertIdle()
        Logger.writeLog('A', 16, "DeferredTracker.clear()", false)
        val fs = FileSystem.SYSTEM
        // Only files whose names start with "tracking" match, so the `tmp_tracking` file of the
        // chunk still being written is left in place. The quota total is then reset to zero.
        getCompletedFileList(fs).forEach { fs.delete(it) }
        totalBytes = 0
    }

    /**
     * Sets the external identifier for the data sent to the server
     * @param id external identifier
     */
    fun setExternalId(id: String) {
        Logger.writeLog('A', 16, "DeferredTracker.setExternalId($id)", false)
        // The identifier is read when a chunk is uploaded, not when it is recorded, so it also
        // labels older chunks sent later.
        externalId = id
    }

    /**
     * Adds an event to the upload queue
     * @param key event name
     * @param value Optional event value
     */
    fun appendEvent(key: String, value: String? = null) {
        Logger.writeLog('A', 16, "DeferredTracker.appendEvent($key, $value)", false)
        // Events are recorded with the trusted flag (0x08), unlike location fixes.
        appendData(trusted = true) { sink ->
            writeEventRecord(value, key, sink)
        }
    }

    internal fun enableInternal(options: Options) {
        // This skips the license, busy and address checks of `enable` and blocks `disable`.
        this.options = options
        this.internallyEnabled = true
    }

    internal fun init() {
        val fs = FileSystem.SYSTEM
        val files = getCompletedFileList(fs)
        totalBytes = 0
        // Summing the sizes of the sealed files lets `canCreateChunk` count data that is still
        // waiting from a previous run against `maxSpace`.
        files.forEach { totalBytes += fs.metadata(it).size ?: 0 }
    }

    internal fun shutdown() {
        externalId = null
        internallyEnabled = false
        options = null
    }

    internal fun notifyStartLocalization(building: Building?) {
        // With no previous fix, the first location of the new localization is always recorded.
        lastLocation = null

        // State changes go through the same mutex as record writes, so a record never sees a
        // half-applied building switch.
        scope.launch {
            mutex.withLock {
                currentBuilding = building
                currentFloorKey = null
                chunkFloorKey = null
            }
        }
    }

    internal fun notifyStopLocalization() {
        lastLocation = null

        scope.launch {
            mutex.withLock {
                // Seals the open chunk with the "e" suffix that marks the end of the session, then
                // clears the session so the next record starts a new `sessionId` and chunk index
                // 0.
                finalizeChunk(true)
                sessionId = null
                chunkIndex = 0
                chunkBytes = 0
                chunkTime = 0
                currentBuilding = null
                currentFloorKey = null
                chunkFloorKey = null
                lastEventTime = 0
            }
        }
    }

    internal fun notifyLevelChanged(level: Int) {
        options?.also { options ->
            if (options.sendOnlyExisting)
                return
            scope.launch {
                mutex.withLock {
                    currentBuilding?.also {
                        // The floor id is read as hex, two characters per byte, so "0a1f" becomes
                        // the bytes 0x0A, 0x1F. The next record compares this key with
                        // `chunkFloorKey`.
                        currentFloorKey = it.floors[level].id.chunked(2)
                            .map { it.toInt(16).toByte() }.toByteArray()
                    }
                }
            }
        }
    }

    internal fun notifyBuildingChanged(building: Building?) {
        options?.also { options ->
            if (options.sendOnlyExisting)
                return
            scope.launch {
                mutex.withLock {
                    currentBuilding = building
                    if (building == null)
                        // Switching to another building keeps the current floor key until a level
                        // change replaces it. Only leaving all buildings clears it.
                        currentFloorKey = null
                }
            }
        }
    }

    internal fun notifyLocationUpdated(location: Location) {
        options?.takeIf { !it.sendOnlyExisting }?.also { options ->
            val previousLocation = lastLocation
            // A fix is stored if there is no previous one, or if it moved at least `minDist` and
            // came at least `minInterval` later. With 0.2 and 500, moving 0.1 after 1000 is
            // skipped, and moving 0.3 after 400 is also skipped. The negated comparison also
            // treats a NaN distance as far enough.
            if (previousLocation == null
                || (!(previousLocation.distanceTo(location) < options.minDist)
                        && location.timestamp - previousLocation.timestamp >= options.minInterval)
            ) {
                lastLocation = location
                appendData(trusted = false) { sink ->
                    writeLocation(location, sink)
                }
            }
        }
    }

    internal fun notifyGeofenceEnter(name: String) {
        options?.takeIf { !it.sendOnlyExisting }?.also { options ->
            if (options.geofencing)
                // Geofence transitions become ordinary trusted events only when `geofencing` is
                // set.
                appendEvent("gips/geofence/enter", name)
        }
    }

    internal fun notifyGeofenceExit(name: String) {
        options?.takeIf { !it.sendOnlyExisting }?.also { options ->
            if (options.geofencing)
                appendEvent("gips/geofence/exit", name)
        }
    }

    /**
     * Sorting is by file name as text, so "tracking_5_10.chunk" comes before "tracking_5_2.chunk".
     */
    private fun getCompletedFileList(fs: FileSystem): List<Path> =
        fs.list(SdkEnvironment.getWorkDirPath().toPath())
            .filter { it.name.startsWith("tracking") }
            .sortedBy { it.name }

    private fun convertChunkId(id: String): Int =
        if (id[id.length - 1] == 'e')
            id.dropLast(1).toInt() or 0x8000
        else
            id.toInt()

    private fun trySend(options: Options, progress: ((Int, Int) -> Unit)?) {
        // `pos` is the 1-based index of the file being handled, and it is reported negated if the
        // upload fails. `count` stays -1 if the failure happens before the file list is read.
        var pos = 1
        var count = -1
        HttpSender.clientLazy.value.execute(executionBlock = { client ->
            val fs = FileSystem.SYSTEM
            val files = getCompletedFileList(fs)
            count = files.size

            if (count == 0) {
                progress?.invoke(0, 0)
                return@execute
            }

            files.forEach {
                val name = it.name
                // File path has the form <dir>/tracking_<session>_<chunk>[e].chunk
                val parts = it.toString().split('.')
                // For "dir/tracking_123456_3e.chunk", the part before the extension splits into
                // "...tracking", "123456" and "3e". The last two pieces give chunk 32771 and
                // session 123456.
                val nameParts = parts[parts.size - 2].split('_')
                val id = convertChunkId(nameParts[nameParts.size - 1])

                val sessionCode = nameParts[nameParts.size - 2].toLong()
                val bytes = fs.source(it).buffer().use { it.readByteArray() }

                val apiKey = options.apiKey
                val secret = options.secret
                // Without both credentials the chunk is only logged as unsendable. It is still
                // deleted below, as is a chunk whose post failed.
                if (apiKey != null && secret != null) {
                    val data = Base64.encode(bytes)
                    val signature = SafeFiles.generateToken(secret, data)
                    val chunkFile = ChunkFile(
                        SelroLix.deviceId!!,
                        data,
                        apiKey,
                        signature,
                        id,
                        sessionCode,
                        externalId
                    )

                    val response =
                        client.post(options.address) {
                            contentType(ContentType.Application.Json)
                            setBody(chunkFile)
                        }
                    if (response.status.isSuccess())
                        Logger.writeLog(
                            'S',
                            256,
                            "Sent chunk $name",
                            false
                        )
                    else
                        Logger.error("Failed to send chunk $name: ${response.status}")
                }
                else
                    Logger.error("Unable to send chunk $name")
                // The size is read before deletion, so the quota total drops by exactly the bytes
                // that were on disk.
                val size = fs.metadata(it).size ?: 0
                // Under the collector's lock, which adds the finalized chunks.
                mutex.withLock { totalBytes -= size }
                fs.delete(it)
                // Three files report (1,3), (2,3), (3,3). An empty directory reports (0,0) once.
                progress?.invoke(pos++, count)
            }
        }, errorBlock = {
            if (!it)
                progress?.invoke(-pos, count)
        })
    }

    private fun writeEventRecord(value: String?, key: String, sink: BufferedSink) {
        // An event record is a 2-byte length followed by the UTF-8 text, either "key:value" or
        // just the key when there is no value.
        val s = (value?.let { "$key:$value" } ?: key).encodeToByteArray()
        sink.writeShort(s.size)
        sink.write(s)
    }

    private fun writeLocation(location: Location, sink: BufferedSink) {
        // 10E6 equals 1e7, so coordinates are stored as integers in 1e-7 units. 52.5 becomes
        // 525000000, and ±180 still fits in an Int.
        val s = 10E6
        sink.writeInt((location.latitude * s).toInt())
        sink.writeInt((location.longitude * s).toInt())
        if (location.accuracy.isNaN())
            // 0xFFFF is reserved for an unknown (NaN) accuracy. Known values are stored in tenths
            // and capped at 0xFFFE, so 3.25 becomes 32.
            sink.writeShort(UShort.MAX_VALUE.toInt())
        else {
            sink.writeShort(min((location.accuracy * 10.0f).toInt(), 0xFFFE))
        }
    }

    // Record flags: 0x01 new floor key follows, 0x02 floor key cleared, 0x04 absolute time follows, 0x08 trusted
    private fun writeChunkRecord(trusted: Boolean, writeData: (BufferedSink) -> Unit, sink: BufferedSink, time: Long) {
        var flags = 0
        // The delta is counted in 10 ms steps and must fit in the 15 low bits of the header short.
        // A 250 ms gap gives 25. A 400 s gap gives 40000, which sets 0x04, writes 0 and adds the
        // full 8-byte time after the flags.
        var dt = ((time - lastEventTime) / 10)
        if (dt >= 32768) {
            flags = flags or 0x04
            dt = 0
        }
        if (trusted)
            flags = flags or 0x08
        // Floor flags are relative to `chunkFloorKey`, the key in effect at the previous record or
        // chunk start. A new or different key sets 0x01, and a key that disappeared sets 0x02.
        currentFloorKey?.let { c ->
            chunkFloorKey?.also { b ->
                if (!c.contentEquals(b))
                    flags = flags or 0x01
            } ?: run {
                flags = flags or 0x01
            }
        } ?: run {
            chunkFloorKey?.let {
                flags = flags or 0x02
            }
        }
        // The top bit of the header short tells the reader whether a flags byte follows.
        val tail = if (flags != 0) 0x8000 else 0
        sink.writeShort(dt.toInt() or tail)
        if (flags != 0) {
            sink.writeByte(flags)
            if (flags and 0x01 != 0)
                sink.write(currentFloorKey!!)
            if (flags and 0x04 != 0)
                sink.writeLong(time)
        }
        writeData(sink)
    }

    private fun finalizeChunk(last: Boolean) {
        // An empty chunk has no temporary file to rename. A non-empty one is moved atomically to
        // its "tracking" name, so uploads never read a half-written chunk.
        if (chunkBytes > 0) {
            val tail = if (last) "e.chunk" else ".chunk"
            val tmp = "${SdkEnvironment.getWorkDirPath()}/tmp_tracking_${sessionId}_${chunkIndex}.chunk".toPath()
            val dest = "${SdkEnvironment.getWorkDirPath()}/tracking_${sessionId}_${chunkIndex}$tail".toPath()
            FileSystem.SYSTEM.atomicMove(tmp, dest)
            totalBytes += chunkBytes
        }
        // An upload is attempted on every seal, and also when no chunk was sealed.
        options?.also { trySend(it, null) }
    }

    private fun canCreateChunk(options: Options, time: Long): Boolean {
        // Whole UTC days since the epoch, compared inclusively. With the default `maxSpace` of 64,
        // new chunks stop once 67108864 sealed bytes are counted.
        val day = time / 86400000
        return (day >= options.beginDay && day <= options.endDay
                && totalBytes < (options.maxSpace * 1_048_576L))
    }

    private fun startChunk(buffer: Buffer, time: Long) {
        // The chunk header is a short (3 with a floor key, 2 without), the key bytes if present,
        // then the 8-byte start time. Each later record's delta is measured from this time.
        buffer.writeShort(if (currentFloorKey != null) 3 else 2)
        currentFloorKey?.let { buffer.write(it) }
        buffer.writeLong(time)
        chunkTime = time
        lastEventTime = time
        chunkFloorKey = currentFloorKey
        // The header goes into the same buffer as the first record, so the `chunkBytes` total set
        // after the write includes it.
        chunkBytes = 0L
    }

    /**
     * A chunk is full once its bytes reach `chunkMaxSize` KiB or its age reaches `chunkMaxTime`
     * seconds. With the defaults, that is 1048576 bytes or 300000 ms.
     */
    private fun isChunkFull(time: Long): Boolean =
        !(chunkBytes < (options!!.chunkMaxSize * 1024)
                && (time - chunkTime) < (options!!.chunkMaxTime * 1000))

    private fun appendData(trusted: Boolean, writeData: (BufferedSink) -> Unit) {
        val write = { stream: BufferedSink, time: Long ->
            writeChunkRecord(trusted, writeData, stream, time)
        }
        options?.takeIf { !it.sendOnlyExisting }?.also { options ->
            scope.launch {
                mutex.withLock {
                    try {
                        val time = Clock.System.now().toEpochMilliseconds()
                        val buffer = Buffer()
                        // The first record of a session derives `sessionId` from the current epoch
                        // seconds, provided the day range and quota allow a chunk.
                        if (sessionId == null) {
                            if (!canCreateChunk(options, time))
                                return@launch
                            sessionId = (time / 1000).toInt().toUInt()
                            chunkIndex = 0
                            startChunk(buffer, time)
                        }
                        else if (isChunkFull(time)) {
                            // The full chunk is sealed before the quota check, so hitting the
                            // quota drops this record but still uploads what was collected.
                            finalizeChunk(false)
                            if (!canCreateChunk(options, time))
                                return@launch
                            chunkIndex++
                            startChunk(buffer, time)
                        }
                        write(buffer, time)
                        val count = buffer.size
                        val chunkFilePath = "${SdkEnvironment.getWorkDirPath()}/tmp_tracking_${sessionId}_${chunkIndex}.chunk".toPath()
                        // Each record is appended directly to the temporary file of the open
                        // chunk, so the data survives until `finalizeChunk` renames it.
                        FileSystem.SYSTEM.appendingSink(chunkFilePath).use { it.write(buffer, buffer.size) }
                        chunkBytes += count
                        lastEventTime = time
                        // These updates become the reference for the next record's time delta and
                        // floor flags.
                        chunkFloorKey = currentFloorKey
                    }
                    catch (e: Exception) {
                        // A failed write only loses this record. The session state updated before
                        // the failure stays in place.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Serializes every change to chunk, floor and session state, together with the quota updates
     * made during uploads.
     */
    private val mutex = Mutex()
    private val scope = CoroutineScope(Dispatchers.IO)
    private var options: Options? = null
    private var internallyEnabled: Boolean = false
    private var currentBuilding: Building? = null
    private var currentFloorKey: ByteArray? = null
    private var chunkFloorKey: ByteArray? = null
    private var lastLocation: Location? = null
    private var lastEventTime: Long = 0L
    private var externalId: String? = null
    private var totalBytes: Long = 0L
    /**
     * Null means no chunk is open. The next record then starts a new session.
     */
    private var sessionId: UInt? = null
    private var chunkIndex: Int = 0
    private var chunkBytes: Long = 0L
    private var chunkTime: Long = 0L
}
