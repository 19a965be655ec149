/*
 * Receives callbacks from the native core and fans them out to the trackers, the logs and one
 * LocationListener. The callbacks cover sensor errors, emitter registration, tile and map
 * requests, and level, building, location and geofence events. start stores the place, coroutine
 * scope and listener, and stop hands them back as a ListenerHolder. In between, every listener
 * call is launched on the stored scope and run under the shared mutex, so deliveries happen one at
 * a time. requestSensors recomputes sensor flags, starts or resets sensors, swaps the time source
 * and replays queued feature requests. The test* methods deliver the same events, with
 * FeatureFlags choosing which trackers and logs see each one.
 */
package com.selrolix.mdk.internal

import android.util.Log
import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.DeferredTracker
import com.selrolix.mdk.FeatureRequest
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.InstantTracker
import com.selrolix.mdk.Location
import com.selrolix.mdk.LocationListener
import com.selrolix.mdk.LocationMode
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.sensor.BootCommand
import com.selrolix.mdk.sensor.ClockCounter
import com.selrolix.mdk.sensor.FeatureFlags
import com.selrolix.mdk.sensor.BleEmitterRegistry
import com.selrolix.mdk.sensor.ListenerHolder
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.SensorTimeCounter
import com.selrolix.mdk.sensor.Registry
import com.selrolix.mdk.sensor.TestHarness
import com.selrolix.mdk.sensor.UsageLogger
import com.selrolix.mdk.spatial.Place
import com.selrolix.mdk.spatial.Region
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object CoreEventListener {

    /**
     * Null before start and after stop; while it is null, every scope?.launch does nothing, so
     * listener events are silently dropped.
     */
    private var scope: CoroutineScope? = null
    /**
     * A fresh Mutex is installed on each start; stop passes the current instance out in
     * ListenerHolder so that work for the stopped run can still lock it.
     */
    @JvmField
    var mutex: Mutex = Mutex()
    /**
     * Packed keys (see onTileRequest) of tiles the core asked for that the current Region had no
     * entry for; emptied by stop, not by start.
     */
    internal val requestedTiles = mutableSetOf<Long>()

    @JvmField
    var place: Place? = null

    @JvmField
    var listener: LocationListener? = null

    /**
     * Must run before events can reach a listener; it does not clear requestedTiles.
     */
    fun start(place: Place, scope: CoroutineScope, listener: LocationListener) {
        mutex = Mutex()
        this.place = place
        this.scope = scope
        this.listener = listener
    }

    /**
     * Must follow a start: a call while scope or listener is null fails at the !! checks before
     * anything is cleared.
     */
    fun stop(): ListenerHolder {
        val scope = this.scope!!
        val listener = this.listener!!
        this.place = null
        this.scope = null
        this.listener = null
        requestedTiles.clear()
        return ListenerHolder(scope,mutex, listener)
    }

    // Java callers (SensorSubscription) use this JVM name
    @JvmName("fireException_Qn1smSk")
    fun fireException(e: SelroLixException, timestamp: UInt = 0u) {
        // Each branch returns early when its TestHarness command is enabled, so that exception is
        // neither logged nor delivered; timestamp appears only in the Core log line.
        when (e) {
            is MdkException.Core -> {
                if (TestHarness.isEnabled(BootCommand.CoreExceptions)) return
                Logger.error("onCoreException($timestamp, ${e.type}, ${e.code}, ${e.message})")
            }
            is MdkException.Sensor -> {
                if (TestHarness.isEnabled(BootCommand.SensorExceptions)) return
                Logger.error("onSensorException(${e.sensorName}, ${e.message})")
            }
            else -> {
                if (TestHarness.isEnabled(BootCommand.Exceptions)) return
                Logger.error("onException(${e.message})")
            }
        }
        // Delivery is asynchronous on the stored scope and serialized with all other listener
        // calls by the mutex.
        scope?.launch { mutex.withLock { listener?.onException(e) } }
    }

    /**
     * Maps the numeric code to text and the type to a sensor name; for example type 2, code 3
     * gives InvalidData(timestamp, "Gyroscope", "Time jumps"), and values outside the listed cases
     * become "Unknown error" or "Unknown".
     */
    private fun toException(timestamp: Int, type: Int, code: Int): MdkException.Sensor {
        val codeString = when (code) {
            0 -> "No error"
            1 -> "Time is going backwards"
            2 -> "Time is frozen"
            3 -> "Time jumps"
            4 -> "Low sampling frequency"
            5 -> "High sampling frequency"
            6 -> "Out of range"
            7 -> "Interrupted"
            else -> "Unknown error"
        }

        return when (type) {
            0 -> {
                MdkException.Sensor.InvalidData(timestamp,"Accelerometer", codeString)
            }
            1 -> MdkException.Sensor.InvalidData(timestamp,"Magnetometer", codeString)
            2 -> MdkException.Sensor.InvalidData(timestamp,"Gyroscope", codeString)
            else -> MdkException.Sensor.InvalidData(timestamp,"Unknown", codeString)
        }
    }

    /**
     * The raw numbers are logged, while the listener receives the converted MdkException.Sensor.
     */
    fun onSensorError(timestamp: Int, type: Int, code: Int) {
        if (TestHarness.isEnabled(BootCommand.SensorErrors)) return
        val exception = toException(timestamp, type, code)
        Logger.error("onSensorError($timestamp, $type, $code)")
        scope?.launch { mutex.withLock { listener?.onException(exception) } }
    }

    /**
     * Type 0 goes to Registry.entries and type 1 to BleEmitterRegistry; any other type is only
     * logged. Registering a uuid again overwrites its ueid. Logcat output depends on bit value 8
     * of localMask, but writeEntry always runs.
     */
    fun onRegisterEmitter(type: Int, uuid: String, ueid: Int) {
        val message = "onRegisterEmitter($type, $uuid, $ueid)"
        if ((Logger.config.localMask and 8) != 0) {
            Log.d("GIPSMDK", message)
        }
        Logger.writeEntry('V', 8, message)
        when (type) {
            0 -> Registry.entries[uuid] = ueid
            1 -> BleEmitterRegistry.registry[uuid] = ueid
        }
    }

    /**
     * Removing a uuid that was never registered leaves the maps unchanged.
     */
    fun onUnregisterEmitter(type: Int, uuid: String) {
        val message = "onUnregisterEmitter($type, $uuid)"
        if ((Logger.config.localMask and 8) != 0) {
            Log.d("GIPSMDK", message)
        }
        Logger.writeEntry('V', 8, message)
        when (type) {
            0 -> Registry.entries.remove(uuid)
            1 -> BleEmitterRegistry.registry.remove(uuid)
        }
    }

    fun onTileRequest(zoom: Int, x: Int, y: Int) {
        Logger.debug( "onTileRequest($zoom, $x, $y)")
        // x fills the high 32 bits and y the low 32, e.g. x=3, y=5 gives 0x0000000300000005; zoom
        // is not part of the key.
        val key = (x.toLong() shl 32) or y.toLong()
        val r = place as? Region
        val tile = r?.allTiles?.get(key)
        when {
            // No matching tile, or place is not a Region: the key is only remembered, and the core
            // gets no answer here.
            tile == null -> {
                requestedTiles.add(key)
            }
            // An empty tile is reported to the core with a null file name.
            tile.isEmpty -> {
                val error = SelroLixCore.gipsAddTileFile(null, zoom, x, y)
                if (error != 0) {
                    // The core packs its error as type in the high 16 bits and code in the low 16,
                    // e.g. 0x00020005 gives type 2, code 5.
                    val type = error shr 16
                    val code = error and 0xffff
                    val message = SelroLixCore.gipsGetLastErrorMessage()
                    throw MdkException.toCoreException(type, code, message)
                }
            }
            else -> {
                val fileName = tile.tileFileName
                val error = SelroLixCore.gipsAddTileFile(fileName, zoom, x, y)
                if (error != 0) {
                    val type = error shr 16
                    val code = error and 0xffff
                    val message = SelroLixCore.gipsGetLastErrorMessage()
                    throw MdkException.toCoreException(type, code, message)
                }
            }
        }
    }

    /**
     * mapId must be non-null: both branches pass it through !!, so null throws
     * NullPointerException after the lookup.
     */
    fun onMapRequest(mapId: String?) {
        Logger.debug( "onMapRequest($mapId)")
        val r = place as? Region
        when (val building = r?.allBuildings?.get(mapId)) {
            // A building not found in the Region is reported with a null file name.
            null ->{
                val result = SelroLixCore.gipsAddMapFile(null, mapId!!)
                if (result != 0) {
                    val type = result shr 16
                    val code = result and 0xffff
                    throw MdkException.toCoreException(
                        type,
                        code,
                        SelroLixCore.gipsGetLastErrorMessage()
                    )
                }
            }
            else -> {
                val fileName = building.mapFileName
                val result = SelroLixCore.gipsAddMapFile(fileName, mapId!!)
                if (result != 0) {
                    val type = result shr 16
                    val code = result and 0xffff
                    throw MdkException.toCoreException(
                        type,
                        code,
                        SelroLixCore.gipsGetLastErrorMessage()
                    )
                }
            }
        }
    }

    /**
     * The core floor switch comes first; if it fails, the exception is thrown and no tracker, log
     * or listener hears of the level.
     */
    fun onLevelChanged(level: Int) {
        val result = SelroLixCore.gipsSwitchFloor(level)
        if (result != 0) {
            val type = result shr 16
            val code = result and 0xffff
            val message = SelroLixCore.gipsGetLastErrorMessage()
            throw MdkException.toCoreException(type, code, message)
        }
        // When the Location test command is enabled, real level, building and location events stop
        // here; only the test* methods deliver them then.
        if (!TestHarness.isEnabled(BootCommand.Location)) {
            DeferredTracker.notifyLevelChanged(level)
            InstantTracker.notifyLevelChanged(level)
            Logger.writeLog('P', 32, "onLevelChanged($level)", false)
            scope?.launch { mutex.withLock { listener?.onLevelChanged(level) } }
        }
    }


    fun onBuildingChanged(mapId: String?) {
        if (!TestHarness.isEnabled(BootCommand.Location)) {
            val r = place as? Region
            // A null mapId or one missing from the Region gives a null building to the trackers
            // and the listener.
            val building = if (mapId == null) null else {  r?.allBuildings?.get(mapId)        }
            DeferredTracker.notifyBuildingChanged(building)
            InstantTracker.notifyBuildingChanged(building)
            Logger.writeLog('P', 32, "onBuildingChanged($mapId)", false)
            scope?.launch { mutex.withLock { listener?.onBuildingChanged(building) } }
        }
    }

    fun onLocationUpdated(timestamp: Int, latitude: Double, longitude: Double, level: Int, accuracy: Float, heightAboveSea: Float, heightAboveGround: Float, modus: Int, steps: Int) {
        if (!TestHarness.isEnabled(BootCommand.Location)) {
            // Location takes longitude before latitude, the reverse of this method's parameters;
            // timestamp is widened to Long.
            val location = Location(longitude, latitude, timestamp.toLong(), level, accuracy, heightAboveSea, heightAboveGround, LocationMode.parse(modus), steps)
            DeferredTracker.notifyLocationUpdated(location)
            InstantTracker.notifyLocationUpdated(location)
            // The counter only advances while a usage log file is open.
            if (UsageLogger.logFile != null) {
                UsageLogger.locationUpdateCount++
            }
            Logger.writeLog('P', 32, "onLocationUpdated($timestamp, ${formatCoordinate(latitude)}, ${formatCoordinate(longitude)}, $level, $accuracy, $heightAboveSea, $heightAboveGround, $steps)", false)
            scope?.launch { mutex.withLock { listener?.onLocationUpdated(location) } }
        }
    }

    fun onGeofenceEnter(name: String, confidence: Float) {
        // The Geofencing test command suppresses real enter and exit events, as Location does
        // above.
        if (!TestHarness.isEnabled(BootCommand.Geofencing)) {
            DeferredTracker.notifyGeofenceEnter(name)
            InstantTracker.notifyGeofenceEnter(name)
            Logger.writeLog('G', 64, "onGeofenceEnter($name, $confidence)", false)
            scope?.launch { mutex.withLock { listener?.onGeofenceEnter(name, confidence) } }
        }
    }


    fun onGeofenceExit(name: String, confidence: Float) {
        if (!TestHarness.isEnabled(BootCommand.Geofencing)) {
            DeferredTracker.notifyGeofenceExit(name)
            InstantTracker.notifyGeofenceExit(name)
            Logger.writeLog('G', 64, "onGeofenceExit($name, $confidence)", false)
            scope?.launch { mutex.withLock { listener?.onGeofenceExit(name, confidence) } }
        }
    }


    /**
     * Returns the flags actually achieved. Without a live session and a sensor reader it returns
     * flags unchanged and touches no sensor. sensorFlags is read before and after writing slot 1
     * to find changed bits. With old 0b011 and new 0b110, the sensor with mask 0b001 is reset, the
     * one with 0b100 is started, and 0b010 is left alone.
     */
    fun requestSensors(flags: Int): Int {
        val p = this.place
        val session = p?.locationSession
        val r = p?.sensorReader
        if (p == null || session == null || !session.isAlive || r == null) {
            return flags
        }
        val oldFlags = r.sensorFlags
        r.flagsById[1] = flags
        val newFlags = r.sensorFlags
        // Requests queued earlier are dropped; only those added while sensors are reconfigured are
        // collected and replayed at the end.
        r.queue.clear()
        var result = flags
        for (o in r.sensors) {
            val mask = o.mask
            if ((oldFlags and mask) != 0) {
                if ((newFlags and mask) == 0) {
                    o.onReset()
                    SelroLix.diagnosticLogger?.invoke("SENSOR DISABLED " + o.name)
                }
            } else if ((newFlags and mask) != 0) {
                // A sensor is mandatory when the requested flags share any bit with its upperMask.
                val mandatory = (flags and o.upperMask) != 0
                val started = o.onChange(mandatory)
                if (started) {
                    SelroLix.diagnosticLogger?.invoke("SENSOR ENABLED " + o.name)
                } else {
                    // A sensor that fails to start loses its bits from the result; for example
                    // flags 0b111 with a failing 0b100 sensor returns 0b011.
                    result = result and o.mask.inv()
                    SelroLix.diagnosticLogger?.invoke("SENSOR FAILED " + o.name)
                }
            }
        }
        // Slot 1 is rewritten with only the achieved bits, so the time-source choice below sees
        // sensors that really started.
        r.flagsById[1] = result
        val elapsed = r.timeSource.size()
        // If none of the low three flag bits remain set, a ClockCounter replaces the time source,
        // otherwise a SensorTimeCounter; both start from the previous time source's size.
        r.timeSource = if ((r.sensorFlags and 7) == 0) {
            ClockCounter(elapsed)
        } else {
            SensorTimeCounter(elapsed)
        }
        // Snapshot taken before clearing, so the replay works on a fixed list.
        val oldQueue = r.queue.toList()
        r.queue.clear()
        fullFillRequests(oldQueue, session)
        return result
    }

    /**
     * Runs on the current scope under the current mutex, after any listener calls already waiting
     * on it; with no scope nothing is fulfilled.
     */
    fun fullFillRequests(requests: List<FeatureRequest>, session: LocationSession) {
        scope?.launch { mutex.withLock { requests.forEach { it.fullFill(session) } } }
    }

    /**
     * Uses the scope, mutex and listener captured by stop, so the requests complete against the
     * earlier run even after a new start.
     */
    fun fullFillRequests(oldRun: ListenerHolder, requests: List<FeatureRequest>, session: LocationSession) {
        oldRun.scope.launch { oldRun.mutex.withLock { requests.forEach { it.fullFill(session, oldRun.listener) } } }
    }

    /**
     * The test* methods skip the TestHarness checks; FeatureFlags decide each tracker and log
     * step, the listener is always called when started, and a trailing "!" marks the log line as
     * injected.
     */
    fun testBuildingChanged(opt: FeatureFlags, mapId: String?) {
        val r = place as? Region
        val building = if (mapId == null) null else {  r?.allBuildings?.get(mapId)        }
        if (opt.notifyDeferred) {
            DeferredTracker.notifyBuildingChanged(building)
        }
        if (opt.notifyInstant) {
            InstantTracker.notifyBuildingChanged(building)
        }
        if (opt.logEvent) {
            Logger.writeLog('P', 32, "onBuildingChanged($mapId)!", false)
        }
        scope?.launch { mutex.withLock { listener?.onBuildingChanged(building) } }
    }


    fun testLevelChanged(opt: FeatureFlags, level: Int) {
        if (opt.notifyDeferred) {
            DeferredTracker.notifyLevelChanged(level)
        }
        if (opt.notifyInstant) {
            InstantTracker.notifyLevelChanged(level)
        }
        if (opt.logEvent) {
            Logger.writeLog('P', 32, "onLevelChanged($level)!", false)
        }
        scope?.launch { mutex.withLock { listener?.onLevelChanged(level) } }
    }

    fun testLocationUpdated(opt: FeatureFlags, timestamp: Int, latitude: Double, longitude: Double, level: Int, accuracy: Float, heightAboveSea: Float, heightAboveGround: Float, modus: Int, steps: Int) {
        val location = Location(longitude, latitude, timestamp.toLong(), level, accuracy, heightAboveSea, heightAboveGround, LocationMode.parse(modus), steps)
        if (opt.notifyDeferred) {
            DeferredTracker.notifyLocationUpdated(location)
        }
        if (opt.notifyInstant) {
            InstantTracker.notifyLocationUpdated(location)
        }
        // Unlike onLocationUpdated, counting also needs opt.countUpdate.
        if (opt.countUpdate && UsageLogger.logFile != null) {
            UsageLogger.locationUpdateCount++
        }
        if (opt.logEvent) {
            Logger.writeLog('P', 32, "onLocationUpdated($timestamp, ${formatCoordinate(latitude)}, ${formatCoordinate(longitude)}, $level, $accuracy, $heightAboveSea, $heightAboveGround, $steps)!", false)
        }
        scope?.launch { mutex.withLock { listener?.onLocationUpdated(location) } }
    }

    fun testGeofenceEnter(opt: FeatureFlags, name: String, confidence: Float) {
        if (opt.notifyDeferred) {
            DeferredTracker.notifyGeofenceEnter(name)
        }
        if (opt.notifyInstant) {
            InstantTracker.notifyGeofenceEnter(name)
        }
        if (opt.logEvent) {
            Logger.writeLog('G', 64, "onGeofenceEnter($name, $confidence)!", false)
        }
        scope?.launch { mutex.withLock { listener?.onGeofenceEnter(name, confidence) } }
    }

    fun testGeofenceExit(opt: FeatureFlags, name: String, confidence: Float) {
        if (opt.notifyDeferred) {
            DeferredTracker.notifyGeofenceExit(name)
        }
        if (opt.notifyInstant) {
            InstantTracker.notifyGeofenceExit(name)
        }
        if (opt.logEvent) {
            Logger.writeLog('G', 64, "onGeofenceExit($name, $confidence)!", false)
        }
        scope?.launch { mutex.withLock { listener?.onGeofenceExit(name, confidence) } }
    }

    /**
     * Logs only when logEvent is set and has no TestHarness check, so the listener gets the
     * exception whatever its type.
     */
    fun testException(opt: FeatureFlags, ex: SelroLixException) {
        if (opt.logEvent) {
            Logger.error("onException(${ex.message})")
        }
        scope?.launch { mutex.withLock { listener?.onException(ex) } }
    }

    /** Formats a coordinate with seven decimal digits for the log. */
    private fun formatCoordinate(value: Double): String {
        // For 12.34567891: rounded 12.3456789, whole 12, fraction 3456789, giving "12.3456789".
        val factor = Math.pow(10.0, 7.0)
        val rounded = Math.rint(value * factor) / factor
        // Truncate toward zero so negative coordinates keep their integer part
        val whole = rounded.toLong()
        val fraction = Math.abs(Math.rint((rounded - whole) * factor).toLong())
        // A value in (-1, 0) truncates to whole 0 and loses its minus, so the sign is added back:
        // -0.5 gives "-0.5000000".
        val sign = if (rounded < 0 && whole == 0L) "-" else ""
        return "$sign$whole.${fraction.toString().padStart(7, '0')}"
    }
}
