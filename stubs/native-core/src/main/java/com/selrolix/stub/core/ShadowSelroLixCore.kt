// Stand-in for the native SelroLixCore library (libSelroLixCore), for tests only: a Robolectric
// shadow that serves every gips* entry point of com.selrolix.SelroLixCore in plain Kotlin. It holds
// no licence logic: it makes no key, refuses every activation key and reports activation time 0.
package com.selrolix.stub.core

import android.os.Build
import com.selrolix.SelroLixCore
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.security.MessageDigest
import kotlin.math.atan2
import kotlin.math.sqrt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Robolectric shadow of [SelroLixCore] (`shadows=com.selrolix.stub.core.ShadowSelroLixCore`,
 * `instrumentedPackages=com.selrolix.SelroLixCore`). State is static: call [reset] in @Before
 * (Robolectric does not run @Resetter for shadows listed in robolectric.properties).
 *
 * Status: 0 = ok, else `(type shl 16) or 1`, text in gipsGetLastErrorMessage(). Types (numbered as
 * MdkException.toCoreException maps them): 1 invalid argument, 2 callback failed (both Generic),
 * 10 not implemented, 13 missing map/level, 22 calibration, 28 invalid configuration, 29 file not
 * found, 32 file unreadable, 35 malformed map/tile, 56 already started, 57 not started (gipsWrite*
 * outside a localization), 58 not initialized (all but gipsInit and the version/build/error-text
 * getters), 59 activation refused (always). A throwing callback fails the gips call that triggered
 * it, with the exception's `type`/`code` if it has them (MdkException.Core), else type 2.
 *
 * `<root>/gipscore.cfg` (read by gipsInit, where a bad file counts as none, and by
 * gipsReloadConfiguration): UTF-8 JSON `{"version": N, ...}` or text with a line `version=N`.
 *
 * Map file (gipsLoadBuilding, gipsSetIndoorMap, gipsAddMapFile), strict JSON, points `[lon, lat]`:
 * ```
 * { "id": "B1", "name": "Main", "version": 3, "payload": null, "payloadFormat": null,
 *   "floors": [ { "id": "F0", "name": "Ground", "level": 0, "width": 40.0, "height": 20.0, "heading": 0.0,
 *     "quota": 0.0, "origin": [9.19, 45.46], "topLeft": [9.19, 45.4602], "bottomRight": [9.1905, 45.46] } ],
 *   "auxiliaryFiles": [ { "type": 1, "name": "model.pkg" } ],
 *   "geofences": [ { "name": "Lobby", "level": 0, "polygon": [[9.19, 45.46], [9.1901, 45.46], [9.1901, 45.4601]] },
 *                  { "name": "Desk", "center": [9.1902, 45.4601], "radius": 3.0 } ],
 *   "emitters": [ { "type": 0, "uuid": "aa:bb:cc:dd:ee:ff", "id": 17 }, { "type": 1, "uuid": "f7826da6-...", "id": 18 } ] }
 * ```
 * Required: id, name; per floor id, name, level, width, height, origin, topLeft, bottomRight. The
 * floor outline is the parallelogram origin, bottomRight, topLeft+bottomRight-origin, topLeft.
 * A geofence has a polygon (>= 3 points) or center + radius (m); no "level" = every level.
 * Emitter type 0 = Wi-Fi (uuid = BSSID), 1 = BLE. Callbacks: loadBuilding, loadFloor per floor
 * (coordinates [TL.lat, TL.lon, O.lat, O.lon, BR.lat, BR.lon]), requestAuxiliaryFile per aux file.
 * Tile file (gipsLoadTile, gipsAddTileFile, gipsGetTileVersion), strict JSON, x and y required:
 * `{ "zoom": 14, "x": 8610, "y": 10519, "version": 2, "buildings": ["B1"], "auxiliaryFiles": [{"type": 2, "name": "t.aux"}] }`.
 * Callbacks: loadTile, requestBuilding per id, requestAuxiliaryFile per aux file.
 *
 * Localization: start → onRegisterEmitter per emitter of the active map(s), requestSensors(mask);
 * stop → onUnregisterEmitter. A written location (gipsWriteLocation/InferredLocation) in universal
 * mode first asks onTileRequest(14, x, y) for a tile neither added nor asked (indices as
 * SpatialManager.getTileIndices: Web-Mercator, y from the south) and reports onBuildingChanged on
 * entering/leaving a floor outline of an added map (unless an inferred building is set); then
 * onLocationUpdated at the current level, then onGeofenceEnter/Exit (confidence 0.5..1: boundary
 * distance vs accuracy). An added tile asks onMapRequest per new building. gipsWriteInferredFloor/
 * Building → onLevelChanged/onBuildingChanged when different (gipsSwitchFloor sets the level).
 * Sensor mask (gipsGetParameter p=0 indoor, p=1 universal): acc, mag, gyro, GNSS; pressure if
 * several floors; Wi-Fi/BLE if the map has such emitters (universal: all); nothing mandatory.
 */
@Implements(SelroLixCore::class)
class ShadowSelroLixCore {
    @Implementation fun gipsInit(context: Any?, path: String?): Int = call("gipsInit", needInit = false) {
        if (path.isNullOrEmpty()) fail(T_INVALID_ARGUMENT, "gipsInit: no root directory")
        clearCore(); rootDir = path
        configVersion = try { readConfigVersion() } catch (e: CoreError) { 0 }
    }
    @Implementation fun gipsDispose(): Int = call("gipsDispose") { clearCore() }
    @Implementation fun gipsGetVersion(): String = "0.0.0-stub"
    @Implementation fun gipsGetBuildNumber(): Int = 0
    @Implementation fun gipsGetLastErrorMessage(): String = synchronized(lock) { lastError }
    @Implementation fun gipsSetEventListener(obj: Any?): Int = call("gipsSetEventListener") { listener = obj }
    @Implementation fun gipsGetAuthenticationKey(requestKey: ByteArray): Int = call("gipsGetAuthenticationKey") {
        // SHA-256 chain over device, root dir and time: a request identifier, not a key that passes anything.
        val seed = "${Build.MANUFACTURER}|${Build.MODEL}|${Build.FINGERPRINT}|$rootDir|${System.currentTimeMillis()}"
        val sha = MessageDigest.getInstance("SHA-256")
        generateSequence(sha.digest(seed.toByteArray())) { sha.digest(it) }.flatMap { it.asSequence() }.take(requestKey.size).forEachIndexed { i, b -> requestKey[i] = b }
    }
    @Implementation fun gipsSetActivationKey(key: ByteArray): Int =
        call("gipsSetActivationKey") { fail(T_ACTIVATION_FAILED, "activation refused: the stand-in core accepts no activation key") }
    @Implementation fun gipsGetActivationTime(timeLeft: LongArray): Int = call("gipsGetActivationTime") { out(timeLeft.size); timeLeft[0] = 0L }
    @Implementation fun gipsGetConfigurationVersion(version: IntArray): Int = call("gipsGetConfigurationVersion") { out(version.size); version[0] = configVersion }
    @Implementation fun gipsReloadConfiguration(): Int = call("gipsReloadConfiguration") { configVersion = readConfigVersion() }
    @Implementation fun gipsGetModelCalibrationVersion(version: IntArray): Int = call("gipsGetModelCalibrationVersion") { out(version.size); version[0] = modelCalibration?.first ?: 0 }
    @Implementation fun gipsSetModelCalibrationData(version: Int, data: ByteArray?): Int = call("gipsSetModelCalibrationData") {
        if (version < 0) fail(T_INVALID_ARGUMENT, "gipsSetModelCalibrationData: negative version $version")
        modelCalibration = if (version == 0 || data == null) null else version to data.copyOf()
    }
    @Implementation fun gipsGetParameter(value: IntArray, param: Int): Int = call("gipsGetParameter") {
        out(value.size)
        value[0] = when (param) {
            0, 1 -> sensorMask(universal = param == 1)
            2, 3, 4 -> parameters[param] ?: 50
            else -> parameters[param] ?: fail(T_INVALID_ARGUMENT, "gipsGetParameter: unknown parameter $param")
        }
    }
    @Implementation fun gipsSetParameter(param: Int, value: Int): Int = call("gipsSetParameter") {
        if (param in 2..4 && value <= 0) fail(T_INVALID_ARGUMENT, "gipsSetParameter: rate $value Hz for parameter $param")
        parameters[param] = value
    }
    @Implementation fun gipsSetConfigParameter(key: Int, value: String?): Int =
        call("gipsSetConfigParameter") { if (value == null) configParameters.remove(key) else configParameters[key] = value }
    @Implementation fun gipsCheckCalibration(calType: IntArray): Int = call("gipsCheckCalibration") { out(calType.size); calType[0] = calibrationRequest }
    @Implementation fun gipsComputeCalibration(calType: Int, data: ByteArray): Int = call("gipsComputeCalibration") {
        // CalibrationManager's log: 17-byte records (u8 sensor, u32 tick, 3 × f32), then 0xFF.
        if (data.isEmpty() || data.last() != 0xFF.toByte() || (data.size - 1) % 17 != 0)
            fail(T_INVALID_ARGUMENT, "gipsComputeCalibration: malformed calibration log (${data.size} bytes)")
        if (data.size == 1) fail(T_CALIBRATION, "gipsComputeCalibration: no samples")
        calibrationRequest = calibrationRequest and calType.inv()
    }
    @Implementation fun gipsGetCalibrationFactors(calType: Int, data: FloatArray): Int =
        call("gipsGetCalibrationFactors") { fail(T_NOT_IMPLEMENTED, "gipsGetCalibrationFactors: not implemented by the stand-in core") }
    @Implementation fun gipsLoadBuilding(mapFileName: String, callback: SelroLixCore.BuildingCallback): Int = call("gipsLoadBuilding") {
        val map = readJsonFile<MapFile>(mapFileName, "gipsLoadBuilding")
        maps[mapFileName] = map
        guard("BuildingCallback") {
            callback.loadBuilding(map.id, map.name, map.version, map.floors.size, map.payload, map.payloadFormat)
            for (f in map.floors) callback.loadFloor(f.id, f.name, f.level, f.width, f.height, f.heading, f.quota, f.coordinates(), f.payload, f.payloadFormat)
            for (a in map.auxiliaryFiles) callback.requestAuxiliaryFile(a.type, a.name)
        }
    }
    @Implementation fun gipsLoadTile(tileFileName: String, callback: SelroLixCore.TileCallback): Int = call("gipsLoadTile") {
        val tile = readJsonFile<TileFile>(tileFileName, "gipsLoadTile")
        guard("TileCallback") {
            callback.loadTile(tile.zoom, tile.x, tile.y, tile.version)
            for (b in tile.buildings) callback.requestBuilding(b)
            for (a in tile.auxiliaryFiles) callback.requestAuxiliaryFile(a.type, a.name)
        }
    }
    @Implementation fun gipsGetTileVersion(version: IntArray, fileName: String): Int =
        call("gipsGetTileVersion") { out(version.size); version[0] = readJsonFile<TileFile>(fileName, "gipsGetTileVersion").version }
    @Implementation fun gipsSetIndoorMap(mapFileName: String?): Int = call("gipsSetIndoorMap") {
        if (mode != NONE) fail(T_ALREADY_STARTED, "gipsSetIndoorMap: localization is running")
        indoorMap = mapFileName?.let { loadMap(it) }
    }
    @Implementation fun gipsStartIndoorLocalization(floorLevel: Int): Int = call("gipsStartIndoorLocalization") {
        if (mode != NONE) fail(T_ALREADY_STARTED, "gipsStartIndoorLocalization: localization already running")
        val map = indoorMap ?: fail(T_MISSING_MAP, "gipsStartIndoorLocalization: no indoor map set")
        level = if (map.floors.any { it.level == floorLevel }) floorLevel else map.floors.firstOrNull()?.level ?: 0
        building = map.id; mode = INDOOR
        map.emitters.forEach { register(it) }
        emit("requestSensors", sensorMask(universal = false))
    }
    @Implementation fun gipsStopIndoorLocalization(): Int = call("gipsStopIndoorLocalization") { stop(INDOOR) }
    @Implementation fun gipsStartUniversalLocalization(): Int = call("gipsStartUniversalLocalization") {
        if (mode != NONE) fail(T_ALREADY_STARTED, "gipsStartUniversalLocalization: localization already running")
        mode = UNIVERSAL; level = 0; building = null
        addedMaps.values.filterNotNull().forEach { m -> m.emitters.forEach { register(it) } }
        emit("requestSensors", sensorMask(universal = true))
    }
    @Implementation fun gipsStopUniversalLocalization(): Int = call("gipsStopUniversalLocalization") { stop(UNIVERSAL) }
    @Implementation fun gipsAddTileFile(fileName: String?, zoom: Int, x: Int, y: Int): Int = call("gipsAddTileFile") { addTile(fileName, zoom, x, y) }
    @Implementation fun gipsLateAddTileFile(fileName: String?, zoom: Int, x: Int, y: Int): Int = call("gipsLateAddTileFile") { addTile(fileName, zoom, x, y) }
    @Implementation fun gipsAddMapFile(fileName: String?, mapId: String): Int = call("gipsAddMapFile") {
        val map = fileName?.let { loadMap(it) }.also { addedMaps[mapId] = it; requestedMaps.remove(mapId) }
        if (mode == UNIVERSAL) map?.emitters?.forEach { register(it) }
    }
    @Implementation fun gipsAddRegionOfInterest(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Int =
        call("gipsAddRegionOfInterest") { regionsOfInterest += listOf(lat0, lon0, lat1, lon1) }
    @Implementation fun gipsClearRegionsOfInterest(): Int = call("gipsClearRegionsOfInterest") { regionsOfInterest.clear() }
    @Implementation fun gipsSwitchFloor(floorLevel: Int): Int = call("gipsSwitchFloor") {
        val map = indoorMap.takeIf { mode == INDOOR }
        level = if (map == null || map.floors.any { it.level == floorLevel }) floorLevel else fail(T_MISSING_MAP, "gipsSwitchFloor: map ${map.id} has no level $floorLevel")
    }
    @Implementation fun gipsWriteTick(timestamp: Int): Int = write("gipsWriteTick", timestamp)
    @Implementation fun gipsWriteInertialSensorData(timestamp: Int, type: Int, x: Float, y: Float, z: Float): Int =
        write("gipsWriteInertialSensorData", timestamp, type, x, y, z)
    @Implementation fun gipsWriteEnvironmentalSensorData(timestamp: Int, type: Int, x: Float): Int =
        write("gipsWriteEnvironmentalSensorData", timestamp, type, x)
    @Implementation fun gipsWriteRadioSensorData(timestamp: Int, type: Int, data: ByteArray?): Int =
        write("gipsWriteRadioSensorData", timestamp, type, data)
    @Implementation fun gipsWriteLocation(timestamp: Int, latitude: Double, longitude: Double, altitude: Float, bearing: Float, speed: Float, accuracy: Float, provider: Int): Int =
        write("gipsWriteLocation", timestamp, latitude, longitude, altitude, bearing, speed, accuracy, provider) { located(timestamp, latitude, longitude, accuracy, altitude) }
    @Implementation fun gipsWriteTrackingPose(timestamp: Int, state: Int, pose: FloatArray?): Int =
        write("gipsWriteTrackingPose", timestamp, state, pose) { if (pose != null) orient(pose, Float.NaN) }
    @Implementation fun gipsWriteMarkerPose(timestamp: Int, type: Int, id: Int, pose: FloatArray?): Int =
        write("gipsWriteMarkerPose", timestamp, type, id, pose)
    @Implementation fun gipsWriteInferredFloor(timestamp: Int, method: Int, level: Int): Int =
        write("gipsWriteInferredFloor", timestamp, method, level) { if (level != Companion.level) emit("onLevelChanged", level) }
    @Implementation fun gipsWriteInferredBuilding(timestamp: Int, method: Int, mapId: String?): Int =
        write("gipsWriteInferredBuilding", timestamp, method, mapId) {
            inferredBuilding = mapId
            if (mapId != building) { building = mapId; emit("onBuildingChanged", mapId) }
        }
    @Implementation fun gipsWriteInferredLocation(timestamp: Int, method: Int, latitude: Double, longitude: Double, elevation: Float, pose: FloatArray?, covariance: FloatArray?): Int =
        write("gipsWriteInferredLocation", timestamp, method, latitude, longitude, elevation, pose, covariance) {
            // Covariance read as a square row-major matrix (2×2 or 3×3): accuracy = sqrt(var east + var north).
            val n = covariance?.let { sqrt(it.size.toDouble()).toInt() } ?: 0
            val acc = if (n >= 2 && n * n == covariance!!.size) sqrt(covariance[0] + covariance[n + 1]) else Float.NaN
            located(timestamp, latitude, longitude, acc, elevation)
        }
    @Implementation fun gipsWriteInferredOrientation(timestamp: Int, method: Int, quaternion: FloatArray?, covariance: FloatArray?): Int =
        write("gipsWriteInferredOrientation", timestamp, method, quaternion, covariance) {
            // Heading accuracy ≈ 2·sqrt(sum of the quaternion component variances), in degrees.
            val acc = covariance?.takeIf { it.size >= 4 }?.let { c -> Math.toDegrees(2.0 * sqrt(c.take(4).sum().toDouble())).toFloat().coerceAtMost(180f) } ?: Float.NaN
            if (quaternion != null) orient(quaternion, acc)
        }
    @Implementation fun gipsWritePosition(timestamp: Int, x: Float, y: Float, z: Float, accuracy: Float): Int =
        write("gipsWritePosition", timestamp, x, y, z, accuracy)
    @Implementation fun gipsWriteAttitude(timestamp: Int, x: Float, y: Float, z: Float, w: Float): Int =
        write("gipsWriteAttitude", timestamp, x, y, z, w) { orient(floatArrayOf(x, y, z, w), Float.NaN) }
    @Implementation fun gipsReadAttitude(quaternion: FloatArray, heading: FloatArray): Int = call("gipsReadAttitude") {
        val q = attitude ?: return@call
        q.copyInto(quaternion, 0, 0, minOf(4, quaternion.size))
        val (x, y, z, w) = q.toList()
        // Android's azimuth of a device→world (ENU) rotation: atan2(R01, R11), clockwise from north.
        val deg = Math.toDegrees(atan2(2.0 * (x * y - w * z), 1.0 - 2.0 * (x * x + z * z))).toFloat()
        if (heading.isNotEmpty()) heading[0] = (deg % 360f + 360f) % 360f
        if (heading.size > 1) heading[1] = headingAccuracy
    }

    companion object {
        private const val NONE = 0; private const val INDOOR = 1; private const val UNIVERSAL = 2
        private val lock = Any()
        // core state
        private var rootDir: String? = null; private var listener: Any? = null; private var lastError = ""
        private var configVersion = 0; private var modelCalibration: Pair<Int, ByteArray>? = null
        private val parameters = mutableMapOf<Int, Int>(); private val configParameters = mutableMapOf<Int, String>()
        private val maps = mutableMapOf<String, MapFile>()                       // loaded map files by file name
        private var indoorMap: MapFile? = null; private var mode = NONE; private var level = 0
        private var building: String? = null; private var inferredBuilding: String? = null
        private val tiles = mutableMapOf<Long, TileFile?>(); private val requestedTiles = mutableSetOf<Long>()
        private val addedMaps = linkedMapOf<String, MapFile?>(); private val requestedMaps = mutableSetOf<String>()
        private val registered = linkedMapOf<String, EmitterDef>(); private val insideFences = mutableSetOf<String>()
        private var attitude: FloatArray? = null; private var headingAccuracy = Float.NaN
        private val regionsOfInterest = mutableListOf<List<Double>>()
        private val callLog = mutableListOf<String>(); private val lastWrites = mutableMapOf<String, List<Any?>>()

        // ---- test-facing knobs and views ----
        /** Mask gipsCheckCalibration reports (1 MagneticFull, 2 MagneticFast, …); gipsComputeCalibration(mode) clears mode's bits. */
        @JvmStatic var calibrationRequest = 0
        /** When set, gipsGetParameter(p=0|1) answers this sensor-request mask instead of the computed one. */
        @JvmStatic var sensorRequest: Int? = null
        /** Names of the gips* calls made, in order (not gipsGetVersion/GetBuildNumber/GetLastErrorMessage). */
        @JvmStatic val calls: List<String> get() = synchronized(lock) { callLog.toList() }
        /** Arguments of the last accepted gipsWrite* call [name] (arrays as lists), or null. */
        @JvmStatic fun lastWrite(name: String): List<Any?>? = synchronized(lock) { lastWrites[name] }
        /** The value last set for configuration parameter [key] (gipsSetConfigParameter), or null. */
        @JvmStatic fun configParameter(key: Int): String? = synchronized(lock) { configParameters[key] }

        /** Clears everything, knobs and views included. */
        @Resetter @JvmStatic fun reset(): Unit = synchronized(lock) {
            clearCore(); callLog.clear(); lastWrites.clear(); lastError = ""; calibrationRequest = 0; sensorRequest = null
        }

        private fun clearCore() {
            rootDir = null; listener = null; configVersion = 0; modelCalibration = null
            listOf(parameters, configParameters, maps, tiles, addedMaps, registered).forEach { it.clear() }
            listOf(requestedTiles, requestedMaps, insideFences).forEach { it.clear() }
            indoorMap = null; mode = NONE; level = 0; building = null; inferredBuilding = null
            attitude = null; headingAccuracy = Float.NaN; regionsOfInterest.clear()
        }

        private inline fun call(name: String, needInit: Boolean = true, body: () -> Unit): Int = synchronized(lock) {
            callLog += name
            try {
                if (needInit && rootDir == null) fail(T_NOT_INITIALIZED, "$name: core not initialized")
                body(); 0
            } catch (e: CoreError) {
                lastError = e.message ?: ""
                (e.type shl 16) or (e.code and 0xffff)
            }
        }

        private inline fun write(name: String, vararg args: Any?, body: () -> Unit = {}): Int = call(name) {
            if (mode == NONE) fail(T_NOT_STARTED, "$name: localization not running")
            lastWrites[name] = args.map { a -> when (a) { is ByteArray -> a.toList(); is FloatArray -> a.toList(); else -> a } }
            body()
        }

        private fun out(size: Int) { if (size < 1) fail(T_INVALID_ARGUMENT, "output array is empty") }

        private fun readConfigVersion(): Int {
            val file = File(rootDir, "gipscore.cfg")
            if (!file.isFile) return 0
            val text = try { file.readText() } catch (e: Exception) { fail(T_FILE_ACCESS, "gipscore.cfg: ${e.message}") }
            val v = if (text.trimStart().startsWith("{")) {
                try { jsonDecode<kotlinx.serialization.json.JsonObject>(text)["version"]?.toString()?.trim('"') } catch (e: IllegalArgumentException) { null }
            } else text.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("version=") }?.substringAfter('=')
            return v?.trim()?.toIntOrNull()?.takeIf { it >= 0 } ?: fail(T_INVALID_CONFIG, "gipscore.cfg: no valid version (JSON {\"version\":N} or line version=N)")
        }

        private fun loadMap(fileName: String): MapFile = maps.getOrPut(fileName) { readJsonFile(fileName, "map") }

        private fun sensorMask(universal: Boolean): Int {
            sensorRequest?.let { return it }
            val map = if (universal) null else indoorMap
            var mask = 0x7 or 0x100                                             // acc, mag, gyro, GNSS
            if (map == null || map.floors.size > 1) mask = mask or 0x10          // pressure
            if (map == null || map.emitters.any { it.type == 0 }) mask = mask or 0x40
            if (map == null || map.emitters.any { it.type == 1 }) mask = mask or 0x80
            return mask
        }

        private fun register(e: EmitterDef) {
            if (registered.put("${e.type}/${e.uuid}", e) == null) emit("onRegisterEmitter", e.type, e.uuid, e.id)
        }

        private fun stop(which: Int) {
            if (mode != which) fail(T_NOT_STARTED, "localization (${if (which == INDOOR) "indoor" else "universal"}) not running")
            registered.values.toList().also { registered.clear() }.forEach { emit("onUnregisterEmitter", it.type, it.uuid) }
            mode = NONE; building = null; inferredBuilding = null; insideFences.clear()
            if (which == UNIVERSAL) { tiles.clear(); requestedTiles.clear(); addedMaps.clear(); requestedMaps.clear() }
        }

        private fun addTile(fileName: String?, zoom: Int, x: Int, y: Int) {
            if (zoom != 14) fail(T_INVALID_ARGUMENT, "tile zoom $zoom (only 14)")
            val tile = fileName?.let { readJsonFile<TileFile>(it, "tile") }
            tiles[tileKey(x, y)] = tile.also { requestedTiles.remove(tileKey(x, y)) }
            tile?.buildings?.forEach { id -> if (id !in addedMaps && requestedMaps.add(id)) emit("onMapRequest", id) }
        }

        private fun located(ts: Int, lat: Double, lon: Double, accuracy: Float, height: Float) {
            if (mode == UNIVERSAL) {
                tileOf(lon, lat)?.let { (x, y) ->
                    val key = tileKey(x, y)
                    if (key !in tiles && requestedTiles.add(key)) emit("onTileRequest", 14, x, y)
                }
                if (inferredBuilding == null) {
                    val inside = addedMaps.entries.firstOrNull { (_, m) ->
                        m != null && m.floors.any { f -> insidePolygon(f.outline().map { toLocal(it, lon, lat) }) }
                    }?.key
                    if (inside != building) { building = inside; emit("onBuildingChanged", inside) }
                }
            }
            emit("onLocationUpdated", ts, lat, lon, level, accuracy, height, Float.NaN, 0, 0)
            val active = if (mode == INDOOR) listOfNotNull(indoorMap) else addedMaps.values.filterNotNull()
            for (m in active) for (g in m.geofences) {
                val (geoInside, d) = g.locate(lon, lat)
                val inside = geoInside && (g.level == null || g.level == level)
                val conf = if (accuracy > 0f) (0.5 + 0.5 * d / (d + accuracy)).toFloat() else 1f
                val key = "${m.id}/${g.name}"
                if (inside && insideFences.add(key)) emit("onGeofenceEnter", g.name, conf)
                else if (!inside && insideFences.remove(key)) emit("onGeofenceExit", g.name, conf)
            }
        }

        private fun orient(q: FloatArray, accuracy: Float) {
            if (q.size < 4 || q.take(4).any { !it.isFinite() }) return
            val norm = sqrt(q.take(4).sumOf { it.toDouble() * it }).toFloat().takeIf { it > 0f } ?: return
            attitude = FloatArray(4) { q[it] / norm }
            headingAccuracy = accuracy
        }

        /** Runs callbacks into SDK objects; what they throw fails the current call. */
        private inline fun guard(what: String, block: () -> Unit) {
            try { block() } catch (e: CoreError) { throw e } catch (e: Throwable) { throw asCoreError(what, e) }
        }

        /** Calls the listener's method [name] by reflection, as JNI would; a missing method is a no-op. */
        private fun emit(name: String, vararg args: Any?): Any? {
            val target = listener ?: return null
            val method = generateSequence<Class<*>>(target.javaClass) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
                .firstOrNull { it.name == name && it.parameterCount == args.size }?.also { it.isAccessible = true } ?: return null
            return try { method.invoke(target, *args) } catch (e: InvocationTargetException) { throw asCoreError(name, e.targetException) }
        }

        private fun asCoreError(what: String, e: Throwable): CoreError {
            fun int(getter: String) = runCatching { e.javaClass.getMethod(getter).invoke(e) as? Int }.getOrNull()
            val type = int("getType"); val code = int("getCode")
            return if (type != null && code != null && type != 0) CoreError(type, code, e.message ?: "$what failed")
            else CoreError(T_CALLBACK_FAILED, 1, "$what failed: $e")
        }
    }
}
