// Stand-in for the native SelroLixCore library, for tests: map/tile model and geometry (format: see ShadowSelroLixCore.kt).
package com.selrolix.stub.core

import java.io.File
import java.io.IOException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A failed core call: becomes the status `(type shl 16) or code` and the last error message. */
internal class CoreError(val type: Int, val code: Int, message: String) : Exception(message)

internal fun fail(type: Int, message: String, code: Int = 1): Nothing = throw CoreError(type, code, message)

/** Error types, numbered as MdkException.toCoreException maps them (1 and 2 become Core.Generic). */
internal const val T_INVALID_ARGUMENT = 1; internal const val T_CALLBACK_FAILED = 2; internal const val T_NOT_IMPLEMENTED = 10
internal const val T_MISSING_MAP = 13; internal const val T_CALIBRATION = 22; internal const val T_INVALID_CONFIG = 28
internal const val T_FILE_NOT_FOUND = 29; internal const val T_FILE_ACCESS = 32; internal const val T_INVALID_FILE = 35
internal const val T_ALREADY_STARTED = 56; internal const val T_NOT_STARTED = 57; internal const val T_NOT_INITIALIZED = 58
internal const val T_ACTIVATION_FAILED = 59

@Serializable internal class MapFile(
    val id: String, val name: String, val version: Int = 0, val payload: String? = null, val payloadFormat: String? = null,
    val floors: List<FloorDef> = emptyList(), val auxiliaryFiles: List<AuxDef> = emptyList(),
    val geofences: List<GeofenceDef> = emptyList(), val emitters: List<EmitterDef> = emptyList(),
)

@Serializable internal class FloorDef(
    val id: String, val name: String, val level: Int,
    val width: Float, val height: Float, val heading: Float = 0f, val quota: Float = 0f,
    val origin: List<Double>, val topLeft: List<Double>, val bottomRight: List<Double>,
    val payload: String? = null, val payloadFormat: String? = null,
) {
    init { require(listOf(origin, topLeft, bottomRight).all { it.size == 2 }) { "floor $id: corners must be [lon, lat]" } }

    /** [TL.lat, TL.lon, O.lat, O.lon, BR.lat, BR.lon], the order BuildingLoader reads. */
    fun coordinates() = doubleArrayOf(topLeft[1], topLeft[0], origin[1], origin[0], bottomRight[1], bottomRight[0])

    /** The outline: the parallelogram origin → bottomRight → (topLeft + bottomRight − origin) → topLeft. */
    fun outline(): List<List<Double>> =
        listOf(origin, bottomRight, listOf(topLeft[0] + bottomRight[0] - origin[0], topLeft[1] + bottomRight[1] - origin[1]), topLeft)
}

@Serializable internal class AuxDef(val type: Int, val name: String)

@Serializable internal class GeofenceDef(
    val name: String, val level: Int? = null, val polygon: List<List<Double>>? = null,
    val center: List<Double>? = null, val radius: Double? = null,
) {
    init {
        require((polygon != null) != (center != null)) { "geofence $name: give either polygon or center+radius" }
        require(polygon == null || (polygon.size >= 3 && polygon.all { it.size == 2 })) { "geofence $name: polygon needs >= 3 [lon, lat] points" }
        require(center == null || (center.size == 2 && radius != null && radius > 0)) { "geofence $name: center [lon, lat] needs radius > 0" }
    }

    /** Whether (lon, lat) lies inside, and its distance in metres to the boundary. */
    fun locate(lon: Double, lat: Double): Pair<Boolean, Double> {
        if (center != null) {
            val d = toLocal(center, lon, lat).let { (x, y) -> hypot(x, y) }
            return (d <= radius!!) to abs(radius - d)
        }
        val pts = polygon!!.map { toLocal(it, lon, lat) }
        return insidePolygon(pts) to pts.indices.minOf { segmentDistance(pts[it], pts[(it + 1) % pts.size]) }
    }
}

@Serializable internal class EmitterDef(val type: Int, val uuid: String, val id: Int) {
    init { require(type == 0 || type == 1) { "emitter $uuid: type must be 0 (Wi-Fi) or 1 (BLE)" } }
}

@Serializable internal class TileFile(
    val zoom: Int = 14, val x: Int, val y: Int, val version: Int = 0,
    val buildings: List<String> = emptyList(), val auxiliaryFiles: List<AuxDef> = emptyList(),
)

internal val stubJson = Json                                  // strict: unknown keys are errors

/** Reads a stand-in JSON file; missing → FileNotFound, unreadable → FileAccess, malformed → InvalidFileVersion. */
internal inline fun <reified T> readJsonFile(path: String?, what: String): T {
    if (path.isNullOrEmpty()) fail(T_INVALID_ARGUMENT, "$what: no file name")
    val file = File(path)
    if (!file.isFile) fail(T_FILE_NOT_FOUND, "$what: file not found: $path")
    val text = try { file.readText() } catch (e: IOException) { fail(T_FILE_ACCESS, "$what: cannot read $path: ${e.message}") }
    return try { jsonDecode(text) } catch (e: IllegalArgumentException) { fail(T_INVALID_FILE, "$what: invalid file $path: ${e.message}") }
}

internal inline fun <reified T> jsonDecode(text: String): T = stubJson.decodeFromString(text)

/** Local east/north metres of [p] = [lon, lat] around (lon0, lat0). */
internal fun toLocal(p: List<Double>, lon0: Double, lat0: Double): Pair<Double, Double> {
    val k = PI / 180.0 * 6_371_008.8
    return Pair((p[0] - lon0) * cos(lat0 * PI / 180.0) * k, (p[1] - lat0) * k)
}

/** Ray casting: whether the local origin (0, 0) lies inside the polygon. */
internal fun insidePolygon(pts: List<Pair<Double, Double>>): Boolean {
    var inside = false
    var j = pts.size - 1
    for (i in pts.indices) {
        val (xi, yi) = pts[i]; val (xj, yj) = pts[j]
        if ((yi > 0) != (yj > 0) && 0 < (xj - xi) * (0 - yi) / (yj - yi) + xi) inside = !inside
        j = i
    }
    return inside
}

/** Distance from the local origin to the segment a–b. */
private fun segmentDistance(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val dx = b.first - a.first; val dy = b.second - a.second
    val len2 = dx * dx + dy * dy
    val t = if (len2 == 0.0) 0.0 else (-(a.first * dx + a.second * dy) / len2).coerceIn(0.0, 1.0)
    return hypot(a.first + t * dx, a.second + t * dy)
}

/**
 * Zoom-14 tile of (lon, lat), computed exactly as SpatialManager.getTileIndices does (Web-Mercator,
 * y counted from the south, i.e. TMS), so the keys match Region.allTiles. Null below −85.05°.
 */
internal fun tileOf(lon: Double, lat: Double): Pair<Int, Int>? {
    val n = (1 shl 14).toDouble(); val phi = lat * PI / 180.0
    val x = (lon + 180.0) / 360.0 * n
    val y = n - (1.0 - ln(1.0 / cos(phi) + tan(phi)) / PI) / 2.0 * n
    return if (x < 0 || y < 0 || x.isNaN() || y.isNaN()) null else Pair(x.toInt(), y.toInt())
}

internal fun tileKey(x: Int, y: Int) = (x.toLong() shl 32) or y.toLong()
