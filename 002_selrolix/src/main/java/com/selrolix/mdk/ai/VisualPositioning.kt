/*
 * Turns camera frames into floor and location estimates through native estimators, after loading a
 * JSON description of floors and their model files. A camera links itself through the port with
 * type -1. After that, each frame notice (type 0) stores its sequence, image id and pose and
 * signals the serial worker. The worker's pass loads that image, may vote on the floor, runs the
 * location estimator and asks the camera for the next frame. Results go to one module attached
 * with link and to the locations flow. The estimator levels live in the companion, so every
 * instance shares them.
 */
package com.selrolix.mdk.ai

import com.selrolix.Estimate
import com.selrolix.SelroLixCoreAI
import com.selrolix.SelroLixException.Module.AlreadyLinked
import com.selrolix.SelroLixException.Module.Error
import com.selrolix.SelroLixException.Module.NotAllowed
import com.selrolix.SelroLixException.Module.NotCompatible
import com.selrolix.SelroLixException.Module.NotLinked
import com.selrolix.SelroLixException.Module.Required
import com.selrolix.Module
import com.selrolix.geo.Coord3D
import com.selrolix.math.Trans3f
import com.selrolix.mdk.ai.private_.SerialExecutor
import com.selrolix.util.readFloatArrayLE
import com.selrolix.util.readIntLE
import com.selrolix.util.readLongLE
import com.selrolix.util.toByteArrayLE
import com.selrolix.util.writeDoubleLE
import com.selrolix.util.writeFloatArrayLE
import com.selrolix.util.writeFloatLE
import com.selrolix.util.writeIntLE
import com.selrolix.util.writeLongLE
import kotlin.math.sqrt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

class VisualPositioning(filename: String, val ignoreFloorEstimator: Boolean = false) : Module {

    companion object {
        /**
         * Returned by read type 0 and sent as the id in every port write; this class checks peers
         * by the low 16 bits of their own ids.
         */
        const val MODULE_ID = 0x00010003L

        const val METHOD_VP = 0
        const val METHOD_USER = 1
        const val AR_TYPE_REQ_IMAGE = 0
        const val MDK_TYPE_INFERRED_LEVEL = 2
        const val MDK_TYPE_INFERRED_LOCATION = 3

        /**
         * Doubles per candidate in candidateData: probability, longitude, latitude, elevation and
         * four uncertainty values.
         */
        const val LOCATION_CANDIDATE_STRIDE = 8

        /**
         * Level of the loaded native floor estimator, 0 when none is loaded; as companion state,
         * one value serves every instance.
         */
        private var floorEstimatorLevel = 0
        private var locationEstimatorLevel = 0

        /**
         * Releases whichever native estimators are loaded; a failing release throws before its
         * level is zeroed, so it still counts as loaded. Error codes are split into their high and
         * low 16 bits, e.g. 0x00020005 gives 2 and 5.
         */
        private fun releaseEstimators() {
            if (floorEstimatorLevel > 0) {
                val err = SelroLixCoreAI.gipsAiReleaseFloorEstimator()
                if (err != 0)
                    throw AIException.Core(
                        err shr 16,
                        err and 0xffff,
                        SelroLixCoreAI.gipsAiGetLastErrorMessage()
                    )
                floorEstimatorLevel = 0
            }
            if (locationEstimatorLevel > 0) {
                val err = SelroLixCoreAI.gipsAiReleaseLocationEstimator()
                if (err != 0)
                    throw AIException.Core(
                        err shr 16,
                        err and 0xffff,
                        SelroLixCoreAI.gipsAiGetLastErrorMessage()
                    )
                locationEstimatorLevel = 0
            }
        }
    }

    override val port = object : Module.Port {
        override fun write(caller: Any, id: Long, type: Int, data: ByteArray) {
            when (type) {
                //Link from a module
                -1 -> {
                    // Only a peer whose id has 2 in its low 16 bits may link here; it is the
                    // module that later receives image requests.
                    if ((id and 0xffff) != 2L) throw NotCompatible()
                    cameraModule = caller as Module
                    // With a floor estimator in use the loop starts at once; otherwise nothing
                    // runs until changeLevel.
                    if (file.floorEstimator != null && !ignoreFloorEstimator) startWithFloorEstimator()
                }

                //Unlink from a module
                -2 -> {
                    if ((id and 0xffff) != 2L) throw NotCompatible()
                    cameraModule = null
                    // Unlinking the camera stops the worker and frees both estimators.
                    reset()
                }

                //Process image
                0 -> {
                    // Layout: sequence at 0, image id at 8, seven pose floats at 16, 44 bytes in
                    // all; the worker reads these fields when it handles the frame, and the pose
                    // is copied into the location message.
                    sequence = data.readLongLE(0)
                    imageId = data.readLongLE(8)
                    data.readFloatArrayLE(16, pose)
                    worker.channel.trySend(Unit)
                }

                // Motion update: tracking state at offset 8 and seven pose floats at 12, which
                // needs 40 bytes; any state but 0, or a shorter message, clears the pose.
                1 -> {
                    // With a distance of 0 or less motionPose is never set, so frames are only
                    // requested on a timer.
                    if (file.distance > 0) {
                        val trackingState = data.readIntLE(8)
                        motionPose = if (trackingState == 0 && data.size >= 40) {
                            Trans3f.fromPose(data.readFloatArrayLE(12, 7))
                        } else null
                    }
                }

                else -> throw Error("Unknown type")
            }
        }

        // Only type 0 is answered, with the id as 8 little-endian bytes.
        override fun read(caller: Any, id: Long, type: Int): ByteArray {
            return if (type == 0) {
                MODULE_ID.toByteArrayLE()
            } else {
                throw Error("Unknown type")
            }
        }
    }

    /**
     * One estimator result unpacked from candidateData.
     */
    class Candidate(
        val probability: Float,
        val longitude: Double,
        val latitude: Double,
        val elevation: Float,
        val uncertainty: FloatArray
    )

    /**
     * No replay and one extra slot that drops the oldest: tryEmit never suspends, a collector that
     * falls behind sees only the newest estimate, and with no collector estimates are lost.
     */
    private val locationFlow = MutableSharedFlow<Estimate<Coord3D>>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val locations: SharedFlow<Estimate<Coord3D>> = locationFlow.asSharedFlow()

    /**
     * The single output module for level and location messages; when null, results only reach
     * locations.
     */
    private var linkedModule: Module? = null
    private var cameraModule: Module? = null
    private var sequence = 0L
    private val pose = FloatArray(7)
    private var imageId = 0L
    /**
     * Payload of every image request: the estimator level as one int, written whenever an
     * estimator is loaded.
     */
    private val levelRequest = ByteArray(Int.SIZE_BYTES)
    /**
     * Output of the floor estimator; element 0 is the floor index.
     */
    private val floorResult = IntArray(1)
    /**
     * 20 bytes: sequence, method and floor index fill the first 16, and the last int is never
     * written, so it stays 0.
     */
    private val levelMessage = ByteArray(Long.SIZE_BYTES + Int.SIZE_BYTES * 3)
    /**
     * 8 + 4 + 16 + 4 + 28 + 16 = 76 bytes: sequence, method, longitude, latitude, elevation, pose,
     * uncertainty. The receiver reads 4 uncertainty values only with a NaN elevation (9 otherwise),
     * so the elevation is sent as NaN; [locations] carries the estimated one.
     */
    private val locationMessage = ByteArray(
        Long.SIZE_BYTES + Int.SIZE_BYTES + Double.SIZE_BYTES * 2 + Float.SIZE_BYTES +
                Float.SIZE_BYTES * 7 + Float.SIZE_BYTES * 4
    )
    /**
     * Status from the location estimator; a negative value means no result for the frame.
     */
    private val locationStatus = intArrayOf(0)
    /**
     * Resized in selectFloor to candidateCount times the stride; the native call fills it in
     * place.
     */
    private var candidateData = DoubleArray(LOCATION_CANDIDATE_STRIDE)
    private var worker = SerialExecutor()
    /**
     * Taken from the estimator info on load; a count of 1 means the single candidate is accepted
     * with no probability check.
     */
    private var candidateCount = 1
    /**
     * Index into file.floors of the selected floor, -1 before any selection.
     */
    private var floorIndex = -1
    /**
     * Floor the estimator keeps reporting, and how many times in a row, until it is confirmed.
     */
    private var pendingFloor: Int? = null
    private var floorHits = 0
    /**
     * Set once a location is published for the current floor and cleared when the floor changes;
     * it decides between motion-based and timed frame requests.
     */
    private var hasLocation = false
    /**
     * Written by changeLevel on the caller's thread and read by the worker loop, which switches
     * floors on its next frame.
     */
    @Volatile
    private var requestedLevel = -1
    /**
     * Written from the port on motion updates and read by the worker and its polling coroutine.
     */
    @Volatile
    private var motionPose: Trans3f? = null

    /**
     * Model paths in the file are resolved against the file's directory.
     */
    private val baseDir = filename.toPath().parent!!
    val canEstimateFloor get() = file.floorEstimator != null
    private val file = loadFile(filename)

    /**
     * A floor counts as localizable when it names a location model.
     */
    val floors: Array<FloorInfo> get() = file.floors.map { f -> FloorInfo(f.id, f.model != null) }.toTypedArray()

    class FloorInfo(val id: String, val isLocalizable: Boolean)

    fun link(module: Module) {
        // Only a peer whose id has 1 in its low 16 bits may receive this module's output.
        if ((module.port.read(this, MODULE_ID, 0).readLongLE(0) and 0xffff) != 1L)
            throw NotAllowed()
        // One output module at a time; a second link throws until the first is unlinked.
        if (linkedModule != null) throw AlreadyLinked()
        module.port.write(this, MODULE_ID, -1, 0xDEADBEEFuL.toByteArrayLE())
        linkedModule = module
    }

    fun unlink(module: Module) {
        if ((module.port.read(this, MODULE_ID, 0).readLongLE(0) and 0xffff) != 1L)
            throw NotAllowed()
        // Only the module currently linked can be unlinked.
        if (linkedModule != module) throw NotLinked()
        module.port.write(this, MODULE_ID, -2, 0xDEADBEEFuL.toByteArrayLE())
        linkedModule = null
    }

    fun unlinkAll() {
        linkedModule?.let {
            unlink(it)
        }
    }

    /**
     * Manual floor selection, allowed only when no floor estimator drives the floors; the level
     * must be a valid index into floors, because selectFloor indexes file.floors with it.
     */
    fun changeLevel(level: Int) {
        if (file.floorEstimator != null && !ignoreFloorEstimator)
            throw IllegalArgumentException("Floor estimator must not be in use")
        // If the worker is already running, storing the level is enough, since the loop applies it
        // on its next frame; a floor without a usable model leaves the worker unstarted and sends
        // no image request.
        requestedLevel = level
        // Ensure the worker is not already started
        if (worker.job == null || !worker.job!!.isActive) {
            // Start new worker
            if (selectFloor(METHOD_USER, requestedLevel)) {
                (cameraModule ?: throw Required()).port.write(this, MODULE_ID, AR_TYPE_REQ_IMAGE, levelRequest)
                // Each pass applies a newer requestedLevel first, then loads and locates the
                // latest frame and requests the next one.
                worker.start {
                    //Select new level if needed
                    if (floorIndex != requestedLevel) {
                        //Select new floor; one without a usable model stops the worker
                        if (!selectFloor(METHOD_USER, requestedLevel)) {
                            //Stop worker and release estimators
                            reset()
                            return@start
                        }
                    }
                    // imageId is the one stored by the last type 0 message.
                    val err = SelroLixCoreAI.gipsAiLoadImageFromAR(imageId)
                    if (err != 0)
                        throw AIException.Core(
                            err shr 16,
                            err and 0xffff,
                            SelroLixCoreAI.gipsAiGetLastErrorMessage()
                        )
                    runLocationEstimator()
                    requestNextCameraFrame()
                }
            }
        }
    }

    /**
     * Stops the worker and releases both estimators; a fresh worker waits for the next start,
     * with no floor selected and no location known, as a first link finds them.
     */
    private fun reset() {
        worker.shutdown { floorIndex = -1; hasLocation = false; releaseEstimators() }
        worker = SerialExecutor()
    }

    /**
     * Switches to the floor at index. The old location estimator is dropped, location and motion
     * state are cleared, and the choice is announced before any model loads, so the linked module
     * hears of floors without a model too. Returns true only when the floor's model loaded at a
     * level matching any loaded floor estimator; on false no location estimator is left loaded.
     */
    private fun selectFloor(method: Int, index: Int): Boolean {
        if (locationEstimatorLevel > 0) {
            val err = SelroLixCoreAI.gipsAiReleaseLocationEstimator()
            if (err != 0)
                throw AIException.Core(
                    err shr 16,
                    err and 0xffff,
                    SelroLixCoreAI.gipsAiGetLastErrorMessage()
                )
            locationEstimatorLevel = 0
        }
        // Clearing the pose and hasLocation makes the next frame request a timed one.
        motionPose = null
        this.hasLocation = false
        floorIndex = index
        pendingFloor = null
        floorHits = 0

        val floor = file.floors[floorIndex]
        // The sequence is that of the last frame, or 0 before any.
        levelMessage.writeLongLE(0, sequence)
        levelMessage.writeIntLE(Long.SIZE_BYTES, method)
        levelMessage.writeIntLE(Long.SIZE_BYTES + Int.SIZE_BYTES, floorIndex)
        linkedModule?.port?.write(this, MODULE_ID, MDK_TYPE_INFERRED_LEVEL, levelMessage)

        floor.model?.let {
            val estimatorInfo = IntArray(5)
            val err = SelroLixCoreAI.gipsAiLoadLocationEstimator(baseDir.resolve(it).toString(), estimatorInfo)
            if (err == 0) {
                // Info element 0 maps to level 1 when it is 1 and to 3 for every other value;
                // element 4 is the candidate count.
                val level = when (estimatorInfo[0]) {
                    1 -> 1
                    else -> 3
                }
                locationEstimatorLevel = level

                // Both estimators must share a level. On a mismatch the new estimator is released,
                // and the floor stays selected and announced but has no location estimator; a
                // failing release throws instead.
                if (floorEstimatorLevel > 0 && level != floorEstimatorLevel) {
                    val errRelease = SelroLixCoreAI.gipsAiReleaseLocationEstimator()
                    if (errRelease == 0) {
                        locationEstimatorLevel = 0
                        println("ERROR: location estimator in incompatible with floor estimator")
                        return false
                    }
                    throw AIException.Core(
                        errRelease shr 16,
                        errRelease and 0xffff,
                        SelroLixCoreAI.gipsAiGetLastErrorMessage()
                    )
                }

                // Later image requests ask for this level.
                levelRequest.writeIntLE(0, level)
                candidateCount = estimatorInfo[4]
                // E.g. 5 candidates need 40 doubles; the array is reallocated only when that size
                // changes.
                val requiredSize = candidateCount * LOCATION_CANDIDATE_STRIDE
                if (requiredSize != candidateData.size) {
                    candidateData = DoubleArray(requiredSize)
                }
                return true
            } else
                throw AIException.Core(
                    err shr 16,
                    err and 0xffff,
                    SelroLixCoreAI.gipsAiGetLastErrorMessage()
                )
        }
        return false
    }

    /**
     * Debounces floor estimates: returns true only when a floor other than the current one is
     * reported floorConfirmations times in a row. With floorIndex 0 and 3 confirmations, readings
     * 1,1,1 give false, false, true; in 1,2,1 each change restarts the count, and a reading of 0
     * clears it. Since floorIndex starts at -1, even the first floor needs the full count; with 0
     * or 1 confirmations one differing reading switches.
     */
    private fun validateFloorLevel(newLevel: Int): Boolean {
        return if (newLevel == floorIndex) {
            floorHits = 0
            pendingFloor = null
            false
        } else {
            if (pendingFloor == null || newLevel != pendingFloor) {
                floorHits = 1
                pendingFloor = newLevel
            } else {
                floorHits++
            }
            if (floorHits >= file.floorConfirmations) {
                floorHits = 0
                pendingFloor = null
                true
            } else {
                false
            }
        }
    }

    /**
     * Runs the native location estimator on the loaded image and publishes the best candidate.
     */
    private fun runLocationEstimator() {
        val err = SelroLixCoreAI.gipsAiRunLocationEstimator(locationStatus, candidateData)
        if (err != 0)
            throw AIException.Core(
                err shr 16,
                err and 0xffff,
                SelroLixCoreAI.gipsAiGetLastErrorMessage()
            )
        // A negative status publishes nothing and leaves hasLocation unchanged.
        if (locationStatus[0] < 0) return
        // Extract all candidates
        val candidates = Array(candidateCount) { index ->
            val base = index * LOCATION_CANDIDATE_STRIDE
            Candidate(
                probability = candidateData[base + 0].toFloat(),
                longitude = candidateData[base + 1],
                latitude = candidateData[base + 2],
                elevation = candidateData[base + 3].toFloat(),
                uncertainty = floatArrayOf(
                    candidateData[base + 4].toFloat(),
                    candidateData[base + 5].toFloat(),
                    candidateData[base + 6].toFloat(),
                    candidateData[base + 7].toFloat()
                )
            )
        }


        // With several candidates the most probable must reach file.probability, e.g. a best of
        // 0.85 under the default 0.9 is dropped; a single candidate is used as it is.
        val bestCandidate = if (candidateCount > 1) {
            val best = candidates.maxBy { it.probability }
            if (best.probability < file.probability) {
                return
            }
            best
        } else {
            candidates[0]
        }

        hasLocation = true

        // Offsets: sequence 0, method 8, longitude 12, latitude 20, elevation 28, pose 32,
        // uncertainty 60.
        var pos = 0
        locationMessage.writeLongLE(pos, sequence)
        locationMessage.writeIntLE(pos + Long.SIZE_BYTES, METHOD_VP)
        pos += Long.SIZE_BYTES + Int.SIZE_BYTES
        locationMessage.writeDoubleLE(pos, bestCandidate.longitude)
        locationMessage.writeDoubleLE(pos + Double.SIZE_BYTES, bestCandidate.latitude)
        locationMessage.writeFloatLE(pos + Double.SIZE_BYTES * 2, Float.NaN)
        // The pose written here is the one from the frame's message, not the motion pose.
        locationMessage.writeFloatArrayLE(pos + Double.SIZE_BYTES * 2 + Float.SIZE_BYTES, pose)
        locationMessage.writeFloatArrayLE(
            pos + Double.SIZE_BYTES * 2 + Float.SIZE_BYTES + Float.SIZE_BYTES * 7,
            bestCandidate.uncertainty
        )
        linkedModule?.port?.write(this, MODULE_ID, MDK_TYPE_INFERRED_LOCATION, locationMessage)
        locationFlow.tryEmit(
            Estimate(
                Coord3D(
                    bestCandidate.longitude,
                    bestCandidate.latitude,
                    bestCandidate.elevation
                ),
                bestCandidate.uncertainty
            )
        )
    }

    /**
     * Chooses how the next frame is requested: once located with a tracked pose, a child coroutine
     * waits until the device moves; otherwise the camera is asked again after period milliseconds.
     */
    private suspend fun requestNextCameraFrame() {
        val m = motionPose
        // m is read once, so the check and the call use the same pose.
        if (this.hasLocation && m != null) {
            CoroutineScope(currentCoroutineContext()).requestCameraFrameAfterMotion(m)
            return
        }
        // Request new image from camera
        delay(file.period.toDuration(DurationUnit.MILLISECONDS))
        cameraModule?.port?.write(this, MODULE_ID, AR_TYPE_REQ_IMAGE, levelRequest)
    }

    private fun requestCameraImage() {
        // Request new image from camera
        cameraModule?.port?.write(this, MODULE_ID, AR_TYPE_REQ_IMAGE, levelRequest)
    }

    /**
     * Polls every period for motion away from prev, measured as the Euclidean length of the
     * position change. Moving from (0,0,0) to (0.6,0.8,0) gives exactly 1.0, which does not exceed
     * the default distance of 1.0, so polling goes on; anything farther triggers a request.
     */
    private fun CoroutineScope.requestCameraFrameAfterMotion(prev: Trans3f) {
        // Launched in the job of the worker that took the frame, so that shutting it down also cancels
        // this polling loop, even once reset has put a new worker in its place.
        launch {
            delay(file.period.toDuration(DurationUnit.MILLISECONDS))
            val m = motionPose
            // A cleared pose, from lost tracking, requests a frame without waiting for motion.
            if (m != null) {
                // Distance moved since the previous pose
                val delta = m.position - prev.position
                var sum = 0f
                for (value in delta.values) {
                    sum += value * value
                }
                val diff = sqrt(sum)
                if (diff > file.distance) {
                    requestCameraImage()
                } else {
                    // Each further check launches a new child in the same scope and keeps prev as
                    // the reference.
                    requestCameraFrameAfterMotion(prev)
                }
            } else
                requestCameraImage()
        }
    }

    /**
     * Loads the floor estimator and starts the loop that votes on floors. Each pass estimates the
     * floor for the latest frame and switches only after validateFloorLevel confirms it. It runs
     * the location estimator only while the selected floor's model is loaded, so selectFloor's
     * result is not needed here.
     */
    private fun startWithFloorEstimator() {
        val estimatorInfo = IntArray(4)
        val err = SelroLixCoreAI.gipsAiLoadFloorEstimator(
            baseDir.resolve(file.floorEstimator!!).toString(), estimatorInfo
        )
        if (err != 0)
            throw AIException.Core(
                err shr 16,
                err and 0xffff,
                SelroLixCoreAI.gipsAiGetLastErrorMessage()
            )

        // Same mapping as for location models: an info element 0 of 1 gives level 1, any other
        // value 3.
        floorEstimatorLevel = if (estimatorInfo[0] == 1) 1 else 3
        levelRequest.writeIntLE(0, floorEstimatorLevel)

        // Request new image from camera
        (cameraModule ?: throw Required()).port.write(this, MODULE_ID, AR_TYPE_REQ_IMAGE, levelRequest)
        worker.start {
            //Load image
            val err = SelroLixCoreAI.gipsAiLoadImageFromAR(imageId)
            if (err != 0)
                throw AIException.Core(
                    err shr 16,
                    err and 0xffff,
                    SelroLixCoreAI.gipsAiGetLastErrorMessage()
                )
            //Estimate floor
            val err2 = SelroLixCoreAI.gipsAiRunFloorEstimator(floorResult, null)
            if (err2 != 0)
                throw AIException.Core(
                    err2 shr 16,
                    err2 and 0xffff,
                    SelroLixCoreAI.gipsAiGetLastErrorMessage()
                )

            // A confirmed floorResult[0] becomes an index into floors.
            if (validateFloorLevel(floorResult[0]))
                selectFloor(METHOD_VP, floorResult[0])
            if (locationEstimatorLevel > 0)
                runLocationEstimator()
            requestNextCameraFrame()
        }
    }

    /**
     * Unknown keys in the file are skipped instead of failing the decode.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.apply {
            ignoreUnknownKeys = true
        }
    }

    /**
     * Reads the whole file as UTF-8 and decodes it; an unreadable file or a missing floors key
     * throws from the constructor.
     */
    private fun loadFile(path: String): VpFile {
        val json = Json {
            configureJson(this)
        }

        val text = FileSystem.SYSTEM.source(path.toPath()).buffer().use { it.readUtf8() }

        return json.decodeFromString(VpFile.serializer(), text)
    }

    /**
     * period is the milliseconds between timed requests, distance the motion in pose position
     * units before a motion-triggered request, probability the minimum for the best of several
     * candidates, and floorConfirmations the count used by validateFloorLevel.
     */
    @Serializable
    class VpFile(
        val floorEstimator: String? = null,
        val floors: List<VpFloor>,
        val period: Int = 1500,
        val distance: Float = 1.0f,
        val probability: Float = 0.9f,
        val floorConfirmations: Int = 3
    )

    /**
     * model is a path relative to the config file; without one the floor is not localizable.
     */
    @Serializable
    class VpFloor(val id: String, val model: String? = null)
}
