package com.selrolix.mdk.spatial

import com.selrolix.SelroLixCore
import com.selrolix.mdk.CalibrationManager
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.LocationListener
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.SpatialManager
import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.sensor.AuxFileInfo
import com.selrolix.mdk.sensor.BootCommand
import com.selrolix.mdk.sensor.ClockCounter
import com.selrolix.mdk.sensor.CoreResultUtils
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.SensorTimeCounter
import com.selrolix.mdk.sensor.SensorSubscription
import com.selrolix.mdk.sensor.ThrottlingStore
import com.selrolix.mdk.sensor.TestHarness
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class Building internal constructor(
    public val id: String,
    public val name: String,
    public val version: Int,
    public val floors: Array<Floor>,
    public val payload: String?,
    public val payloadFormat: String?,
    internal val auxiliaryFiles: List<AuxFileInfo>,
    internal val mapFileName: String,
) : Place() {

    // === State flags ===

    public var isUpdated: Boolean = false
        internal set

    public var isSynchronized: Boolean = false
        internal set

    // === Map data ===

    /**
     * Returns the memory size of the map file, optionally together with
     * the auxiliary files of this building.
     *
     * @param includeAuxiliaryFiles If `true` (default), the auxiliary files are counted too.
     *
     * @see SpatialManager.getMemorySize
     */
    public fun getMemorySize(includeAuxiliaryFiles: Boolean = true): Long =
        SpatialManager.getMemorySize(
            mapFileName,
            if (includeAuxiliaryFiles) auxiliaryFiles else null,
        )

    // === Auxiliary files ===

    /**
     * Finds the auxiliary files of this building with the given purpose.
     *
     * @param purpose Purpose the files must have.
     * @param pattern Optional filter, `null` for no filtering.
     * @param depth Depth passed on to the file lookup.
     */
    public override fun findAuxiliaryFiles(
        purpose: AuxiliaryFile.Purpose,
        pattern: Regex?,
        depth: Int,
    ): List<AuxiliaryFile> {
        val result = mutableListOf<AuxiliaryFile>()
        for (aux in auxiliaryFiles) {
            if (aux.type == purpose.value) {
                // Every file whose type matches is appended, so several files or none may result.
                SpatialManager.appendAuxiliaryFiles(result, aux, pattern, depth)
            }
        }
        return result
    }

    /**
     * Returns handles for the auxiliary files with the given purpose.
     *
     * @param purpose Filter by file purpose.
     * @return [AuxiliaryFileHandle.Group], a typed list of handles.
     */
    public override fun getAuxiliaryFileHandles(purpose: AuxiliaryFile.Purpose): AuxiliaryFileHandle.Group {
        val handles = mutableListOf<AuxiliaryFileHandle>()
        for (aux in auxiliaryFiles) {
            // Unlike findAuxiliaryFiles, handles are created only for files that ThrottlingStore
            // allows.
            if (aux.type == purpose.value && ThrottlingStore.isAuxAllowed(aux)) {
                handles.add(AuxiliaryFileHandle(aux))
            }
        }
        return AuxiliaryFileHandle.Group(handles)
    }

    // === Map loading ===

    public override suspend fun startLocalization(
        listener: LocationListener,
        scope: CoroutineScope,
    ): LocationSession =
        Feature.start(Feature.LOCALIZATION, this) enterMode@{
            Logger.writeLog('A', 16, "Building.startLocalization($id)", false)
            TestHarness.applySensorLocation()
            val sensorReader = SelroLix.sensorReader

            // The try block yields the snapshot of pending requests taken before the reader's list
            // is cleared. These are fulfilled only after the session exists.
            val pendingRequests = with(SelroLixCore) {
                try {
                    // The listener starts first, so the cleanup below can always stop it.
                    CoreEventListener.start(this@Building, scope, listener)
                    CoreResultUtils.throwIfError(gipsSetIndoorMap(mapFileName))

                    val parameterValue = intArrayOf(0)
                    CoreResultUtils.throwIfError(gipsGetParameter(parameterValue, 0))
                    // A negative value of parameter 0 marks the reader as active, which also skips
                    // the calibration check below. The value read back from the reader is then
                    // written to the same parameter.
                    sensorReader.active = parameterValue[0] < 0
                    CoreResultUtils.throwIfError(
                        gipsSetParameter(
                            0,
                            sensorReader.readValue(1, parameterValue[0])
                        )
                    )

                    // Check calibration request
                    var calibrationCode = if (sensorReader.active) 0 else intArrayOf(0)
                        .also { CoreResultUtils.throwIfError(gipsCheckCalibration(it)) }
                        .let { it[0] }
                    // A test configuration may inject an exception or a calibration request
                    TestHarness.apply {
                        config?.apply {
                            localizationException?.let {
                                // The injected exception is cleared before it is thrown, so it
                                // fires on one start only.
                                localizationException = null
                                throw parseException(it)
                            }
                            // An injected request is used once and then reset. Without one, a test
                            // config without the Calibration boot entry forces calibrationCode to 0 and
                            // suppresses any real request.
                            if (calibrationRequest > 0) {
                                calibrationCode = calibrationRequest
                                calibrationRequest = 0
                            } else if (BootCommand.Calibration !in entries)
                                calibrationCode = 0
                        }
                    }

                    // A calibration request is not an error. The map and listener set up above are
                    // undone, and the caller gets a session with alive set to false instead of an
                    // exception.
                    if (calibrationCode != 0) {
                        // Calibration required: report it and hand back an inactive session
                        Logger.writeLog('P', 32, "onCalibrationRequest($calibrationCode)", false)
                        sensorReader.setFlags(1)
                        CoreEventListener.stop()
                        CoreResultUtils.throwIfError(gipsSetIndoorMap(null))
                        Feature.owner = null
                        Feature.current = Feature.NONE
                        scope.launch { listener.onCalibrationRequest(CalibrationManager.translate(calibrationCode)) }

                        return@enterMode LocationSession(this@Building).apply { isAlive = false }
                    }

                    // Take over the buffered requests
                    sensorReader.queue.toList().also { _ ->
                        sensorReader.queue.clear()
                        // Start localization in Core
                        notifyStartLocalization()
                        sensorReader.awaitReady {
                            val code = gipsStartIndoorLocalization(255)
                            if (code != 0) {
                                // The Core code is split into its high and low 16 bits, so
                                // 0x00020005 is reported as 2 and 5.
                                throw MdkException.toCoreException(
                                    code shr 16,
                                    code and 0xffff,
                                    gipsGetLastErrorMessage()
                                )
                            }

                            // The first subscriber selects the counter matching the sensor flags
                            if (sensorReader.listeners.isEmpty()) {
                                // The counter is chosen only when no listener is subscribed, so later
                                // subscribers keep it. Any of the low three sensor flag bits
                                // selects the sensor time counter.
                                sensorReader.timeSource =
                                    if ((sensorReader.sensorFlags and 7) != 0) SensorTimeCounter(0)
                                    else ClockCounter(0)
                            }
                            sensorReader.listeners.add(SensorSubscription.INSTANCE)
                        }
                    }
                } catch (t: Throwable) {
                    // This cleanup matches the calibration path and also drops buffered requests.
                    // If clearing the map fails, that Core exception replaces the original
                    // throwable.
                    Logger.error("Localization aborted", t)
                    // Drop collected requests after abort
                    sensorReader.setFlags(1)
                    sensorReader.queue.clear()
                    CoreEventListener.stop()
                    // The call runs outside throwIfError so its failure can be raised through the
                    // same split-code conversion.
                    val code = gipsSetIndoorMap(null)
                    if (code != 0) {
                        throw MdkException.toCoreException(code shr 16, code and 0xffff, gipsGetLastErrorMessage())
                    }
                    Feature.owner = null
                    Feature.current = Feature.NONE
                    throw t
                }
            }

            // Propagate SensorReader into base Place
            this@Building.sensorReader = sensorReader
            startLocationSession().also { session ->
                CoreEventListener.fullFillRequests(pendingRequests, session)
            }
        }

    // === Map unloading ===

    /**
     * Stops localization on this building and ends its location session.
     */
    public override suspend fun stopLocalization() {
        Feature.stop(Feature.LOCALIZATION, this) {
            Logger.writeLog('A', 16, "Building.stopLocalization()", false)

            // Stop the event listener; its pending requests are completed below
            val listenerHolder = CoreEventListener.stop()
            // This requires a prior successful startLocalization, which assigns sensorReader;
            // otherwise it throws.
            val reader = sensorReader!!

            reader.awaitReady {
                reader.setFlags(1)

                // Remove sensor subscriber
                reader.removeListener(SensorSubscription.INSTANCE)

                // Stop indoor localization in Core
                val rc = SelroLixCore.gipsStopIndoorLocalization()
                if (rc != 0) {
                    throw MdkException.toCoreException(rc shr 16, rc and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
                }

                // Complete the requests still buffered in the reader
                val requests = reader.queue.toList()
                reader.queue.clear()
                if (requests.isNotEmpty()) {
                    // The session is needed only when requests remain, so an empty list never
                    // touches it.
                    val session = locationSession!!
                    CoreEventListener.fullFillRequests(listenerHolder, requests, session)
                }
            }
            // Listeners are notified only after Core stopped without error; a Core failure above
            // skips both calls.
            notifyStopLocalization()
            stopLocationSession()
            // This makes the block return Unit.
            Unit
        }
    }
}
