/*
 * Loads a JSON catalog of markers, which can sit at the top level or nested under locations, into
 * a map keyed by marker code. Each marker's location is converted into local coordinates of a
 * tangent plane built from the origin, and its orientation into a quaternion. Marker detections
 * from the camera session are looked up in that map, so only loaded codes get attached. Completed
 * attachments are passed to the caller's callback. Session tracking poses are turned back into
 * geographic coordinates and re-emitted, so `load` should run before markers are requested.
 */
package com.selrolix.mdk.ar

import com.selrolix.SelroLixException
import com.selrolix.geo.Coord2D
import com.selrolix.geo.LocalTangentPlane
import com.selrolix.math.Quatf
import com.selrolix.math.Vec3f
import com.selrolix.math.toRadians
import com.selrolix.mdk.ar.private_.ArSessionManager
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class Catalog(origin: Coord2D, val session: CameraSession) {
    @Serializable
    class Asset(
        val id: Long = 0,
        val name: String? = null,
        val position: FloatArray,
        val orientation: FloatArray = floatArrayOf(0f),
        val box: FloatArray? = null,
        val labels: Array<Label>? = null,
        val payload: String? = null
    )

    @Serializable
    class Label(
        val id: Long = 0,
        val message: String,
        val position: FloatArray = floatArrayOf(0f, 0f, 0f),
        val orientation: FloatArray = floatArrayOf(0f),
        val title: String? = null,
        val image: String? = null,
        val payload: String? = null
    )

    @Serializable
    class MarkerContent(
        val id: Long,
        val code: Int,
        val size: Float,
        val family: Marker.Family = Marker.Family.Standard41h12,
        val mountType: MountType = MountType.FREE,
        val location: DoubleArray? = null,
        val orientation: FloatArray? = null,
        val assets: Array<Asset>? = null
    )

    @Serializable
    class LocationContent(
        val id: Long = 0,
        val code: String? = null,
        val heading: Float = 0f,
        val markers: List<MarkerContent>? = null,
        val children: List<LocationContent>? = null
    )

    @Serializable
    class RootContent(
        val markers: List<MarkerContent>? = null,
        val locations: List<LocationContent>? = null
    )

    val ltp = LocalTangentPlane(origin)

    /**
     * Keyed by marker code, so a later entry with the same code replaces an earlier one. Location
     * markers are indexed after root markers and so win over them, and a second `load` overwrites
     * codes already present.
     */
    private val markers = mutableMapOf<Int, MarkerInfo>()

    /**
     * The flow is cold, so each collector starts its own collection of `session.trackingUpdates`.
     */
    val geoTrackingUpdates: Flow<GeoTrackingUpdate>
        get() = flow {
            session.trackingUpdates.collect {
                // Updates in any other state, or without a pose, are dropped and never emitted.
                if (it.trackingState == TrackingState.TRACKING && it.position != null && it.quaternion != null) {
                    val wgs84 = ltp.toWGS84(it.position)
                    emit(
                        GeoTrackingUpdate(
                            it.trackingState,
                            it.hookState,
                            it.timestamp,
                            wgs84,
                            it.quaternion
                        )
                    )
                }
            }
        }

    fun requestAttachedMarkers(callback: (Marker) -> Unit) {
        session.requestMarkers { state, code, m ->
            when (state) {
                // A detected code with no loaded entry is ignored, so it is never attached and
                // never reaches the callback.
                DetectionState.DETECTED -> markers[code]?.let { info -> session.attachMarker(info) }
                // At this state the marker must be non-null; a null here throws
                // `NullPointerException` inside the session callback.
                DetectionState.ATTACH_COMPLETED -> callback(m!!)

                else -> {}
            }
        }
    }

    /**
     * Walks depth first: each location's own markers come first, then its children. A child marker
     * therefore overrides a parent marker with the same code. Each marker uses only its immediate
     * location's heading, because headings are not summed across nesting levels.
     */
    private fun indexLocations(list: List<LocationContent>?) {
        list?.forEach { locationContent ->
            locationContent.markers?.forEach { m ->
                markers[m.code] = MarkerInfo(
                    id = m.id,
                    code = m.code,
                    size = m.size,
                    family = m.family,
                    mountType = m.mountType,
                    position = toPosition(m.location),
                    quaternion = orientationOf(m.orientation, m.mountType, locationContent.heading),
                    assets = m.assets,
                    locationCode = locationContent.code,
                    locationId = locationContent.id
                )
            }

            indexLocations(locationContent.children)
        }
    }

    /**
     * A one-element array is a yaw in degrees with the location heading added. For example, [30]
     * with heading 60 gives 90° about Y. A four-element array is taken as raw quaternion
     * components in stored order. Null, other sizes, and one-element arrays for mount types other
     * than `VERTICAL` or `HORIZONTAL` (such as `FREE`) yield null.
     */
    private fun orientationOf(f: FloatArray?, mountType: MountType, heading: Float): Quatf? {
        if (f != null) {
            if (f.size == 1) {
                val a = (f[0] + heading).toRadians()

                if (mountType == MountType.VERTICAL) {
                    return Quatf.fromAxisAngle(Vec3f.unitY(), a)
                }

                if (mountType == MountType.HORIZONTAL) {
                    // The horizontal case multiplies a fixed 90° turn about X by the yaw rotation
                    // about Y.
                    return Quatf.fromAxisAngle(
                        Vec3f.unitX(),
                        Math.PI.toFloat() / 2
                    ) * Quatf.fromAxisAngle(Vec3f.unitY(), a)
                }
            } else if (f.size == 4) {
                return Quatf(f[0], f[1], f[2], f[3])
            }
        }

        return null
    }

    fun load(filename: String) {
        // Paths with this prefix are read from the app's packaged assets through
        // `ArSessionManager.assets` rather than the file system.
        val content = if (filename.startsWith("file:///android_asset/")) {
            val assetPath = filename.removePrefix("file:///android_asset/")
            ArSessionManager.assets.open(assetPath).bufferedReader().use { it.readText() }
        }  else {
            // Any other file URI names a file on the device.
            val file = File(filename.removePrefix("file://"))
            if (!file.exists())
                // The exception carries the filename as passed in, prefix included.
                throw SelroLixException.FileNotFound(filename)
            file.readText()
        }

        // Unknown JSON keys are ignored, but malformed JSON or a missing required field, such as a
        // marker's `code` or `size`, throws from here.
        val root = json.decodeFromString<RootContent>(content)
        root.markers?.forEach { m ->
            markers[m.code] = MarkerInfo(
                id = m.id,
                code = m.code,
                size = m.size,
                family = m.family,
                mountType = m.mountType,
                position = toPosition(m.location),
                quaternion = orientationOf(m.orientation, m.mountType, 0f),
                assets = m.assets
            )
        }

        indexLocations(root.locations)
    }

    fun toPosition(p: DoubleArray?): Vec3f? {
        // Requires at least three elements: the first two are passed as doubles, the third as a
        // float. A shorter array throws an index exception, and a null array gives null.
        return p?.let { ltp.toLocal3f(it[0], it[1], it[2].toFloat()) }
    }

    private val json: Json by lazy {
        Json {
            configureJson(this)
        }
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }

    companion object {
        /**
         * Size 1 is a yaw in degrees, size 2 is roll then yaw, and size 4 is raw components. Any
         * other size, including empty, gives the identity.
         */
        fun toQuaternion(q: FloatArray): Quatf {
            return when (q.size) {
                1 -> {
                    toQuaternion(q[0])
                }
                2 -> {
                    val roll = q[0]
                    val yaw = q[1]
                    toQuaternion(roll, yaw)
                }
                4 -> {
                    Quatf(q[0], q[1], q[2], q[3])
                }
                else ->
                    Quatf.identity()
            }
        }

        fun toQuaternion(yawDegree: Float): Quatf {
            return Quatf.fromAxisAngle(Vec3f.unitY(), yawDegree.toRadians())
        }

        fun toQuaternion(rollDegree: Float, yawDegree: Float): Quatf {
            val roll = Quatf.fromAxisAngle(Vec3f.unitX(), rollDegree.toRadians())
            val yaw = Quatf.fromAxisAngle(Vec3f.unitY(), yawDegree.toRadians())

            // The product order matters because quaternion multiplication is not commutative; for
            // example, roll 90 with yaw 0 gives a pure 90° turn about X.
            return roll * yaw
        }

    }
}
