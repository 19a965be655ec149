/*
 * Connects a target Place to the module port so that binary events arriving through write reach
 * the listeners of the target's sensor reader. Each write type decodes a little-endian payload at
 * fixed byte offsets into a tracking pose, marker pose, floor, geolocation, orientation or
 * building. The event is handed to the reader's runWhenReady, and the timestamp is mapped through
 * the reader's time source before any listener is called. The shared isAlive flag gates all three
 * public paths: writes, readAttitude and enableDeferredFeature. readAttitude queries the core
 * directly and turns a nonzero status into an exception.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.Module
import com.selrolix.mdk.spatial.Place
import com.selrolix.util.readDoubleLE
import com.selrolix.util.readFloatArrayLE
import com.selrolix.util.readFloatLE
import com.selrolix.util.readIntLE
import com.selrolix.util.readLongLE
import com.selrolix.util.readShortLE
import com.selrolix.util.toByteArrayLE

/**
 * Represents a location session on a target [Place].
 */
class LocationSession(
    /**
     * The subject of the location tracking.
     */
    val target: Place
) : Module {

    /**
     * Only code in this module can set this flag. Once it is false, write types 0 to 5 return
     * before decoding, readAttitude throws, and enableDeferredFeature does nothing.
     */
    var isAlive: Boolean = true
        internal set

    override val port: Module.Port = object : Module.Port {
        override fun read(caller: Any, id: Long, type: Int): ByteArray {
            return when (type) {
                // Type 0 answers with a fixed constant, encoded little-endian like every other
                // read result.
                0 -> 65537L.toByteArrayLE()
                // Reads 0 when the target has no sensor reader or no current time source.
                1 -> (target.sensorReader?.timeSource?.size()?.toUInt() ?: 0u).toByteArrayLE()

                else -> throw SelroLixException.Module.Error("Unknown type")
            }
        }

        // Every event payload starts with an 8-byte timestamp at offset 0 and a 4-byte int at
        // offset 8; the type decides what follows. Types -1 and -2 are accepted and ignored, and
        // any other unlisted type throws.
        override fun write(caller: Any, id: Long, type: Int, data: ByteArray) {
            when (type) {
                0 -> {
                    if (!isAlive) return
                    val timestamp = data.readLongLE(0)
                    val state = data.readIntLE(8)
                    // A 40-byte payload is the 12-byte header (8-byte timestamp, 4-byte tracking state)
                    // plus 7 floats; anything shorter passes a null pose to listeners.
                    val pose = if (data.size >= 4 * 10)
                        data.readFloatArrayLE(12, 7)
                    else null

                    // When the target has no sensor reader, the payload has already been decoded
                    // but is then dropped, and no listener hears of it.
                    val sensorReader = target.sensorReader ?: return
                    sensorReader.runWhenReady {
                        // The timestamp is converted inside the deferred block, so it uses the
                        // time source as it is when the reader runs it, not when the data arrived.
                        val adjustedTimestamp = sensorReader.timeSource.indexFor(timestamp)
                        val listeners = sensorReader.listeners

                        for (listener in listeners) {
                            listener.onTrackingPose(adjustedTimestamp, state, pose)
                        }
                    }
                }
                1 -> {
                    if (!isAlive) return
                    val timestamp = data.readLongLE(0)
                    val markerId = data.readIntLE(8)
                    // The same 40-byte rule as type 0 applies here, but the int at offset 8 is a
                    // marker id rather than a tracking state.
                    val pose = if (data.size >= 4 * 10)
                        data.readFloatArrayLE(12, 7)
                    else null

                    val sensorReader = target.sensorReader ?: return
                    sensorReader.runWhenReady {
                        val adjustedTimestamp = sensorReader.timeSource.indexFor(timestamp)
                        val listeners = sensorReader.listeners

                        for (listener in listeners) {
                            // The port type passed to listeners here is always 1, since this
                            // branch only runs for type 1.
                            listener.onMarkerPose(adjustedTimestamp, type, markerId, pose)
                        }
                    }
                }
                2 -> {
                    if (!isAlive) return
                    val timestamp = data.readLongLE(0)
                    val method = data.readIntLE(8)
                    // The floor int sits at offset 12, so this payload spans 16 bytes.
                    val floor = data.readIntLE(12)

                    val sensorReader = target.sensorReader ?: return
                    sensorReader.runWhenReady {
                        val adjustedTimestamp = sensorReader.timeSource.indexFor(timestamp)
                        val listeners = sensorReader.listeners

                        for (listener in listeners) {
                            listener.onInferredFloor(adjustedTimestamp, method, floor)
                        }
                    }
                }
                3 -> {
                    if (!isAlive) return
                    val timestamp = data.readLongLE(0)
                    val method = data.readIntLE(8)
                    // Longitude is stored before latitude in the payload, but listeners receive
                    // latitude first.
                    val longitude = data.readDoubleLE(12)
                    val latitude = data.readDoubleLE(12 + 8)
                    val elevation = data.readFloatLE(12 + 8 + 8)
                    val pose = data.readFloatArrayLE(12 + 8 + 8 + 4, 7)
                    // Sigma starts at byte 60 (12 + 8 + 8 + 4 + 28). A NaN elevation means 4 sigma
                    // floats (76 bytes total), otherwise 9 (96 bytes total).
                    val sigma = data.readFloatArrayLE(12 + 8 + 8 + 4 + 4 * 7, (if (elevation.isNaN()) 4 else 9))

                    val sensorReader = target.sensorReader ?: return
                    sensorReader.runWhenReady {
                        val adjustedTimestamp = sensorReader.timeSource.indexFor(timestamp)
                        val listeners = sensorReader.listeners

                        for (listener in listeners) {
                            listener.onInferredLocation(adjustedTimestamp, method, latitude, longitude,  elevation, pose, sigma)
                        }
                    }
                }
                4 -> {
                    if (!isAlive) return
                    val timestamp = data.readLongLE(0)
                    val method = data.readIntLE(8)
                    // The quaternion fills bytes 12 to 27 and its four sigma floats fill bytes 28
                    // to 43, which makes 44 bytes in all.
                    val quaternion = data.readFloatArrayLE(12, 4)
                    val sigma = data.readFloatArrayLE(12 + 16, 4)

                    val sensorReader = target.sensorReader ?: return
                    sensorReader.runWhenReady {
                        val adjustedTimestamp = sensorReader.timeSource.indexFor(timestamp)
                        val listeners = sensorReader.listeners

                        for (listener in listeners) {
                            listener.onInferredOrientation(adjustedTimestamp, method, quaternion, sigma)
                        }
                    }
                }
                5 -> {
                    if (!isAlive) return
                    val timestamp = data.readLongLE(0)
                    val method = data.readIntLE(8)
                    // A 16-bit byte count at offset 12 is followed by UTF-8 bytes starting at 14.
                    // For example, a length of 5 decodes bytes 14 to 18. A length of zero or less
                    // gives a null name, and malformed byte sequences decode to replacement
                    // characters instead of throwing.
                    val length = data.readShortLE(12)
                    val name = if (length > 0) {
                        val offset = 12 + 2
                        data.decodeToString(offset, offset + length, throwOnInvalidSequence = false)
                    }
                    else null

                    val sensorReader = target.sensorReader ?: return
                    sensorReader.runWhenReady {
                        val adjustedTimestamp = sensorReader.timeSource.indexFor(timestamp)
                        val listeners = sensorReader.listeners

                        for (listener in listeners) {
                            listener.onInferredBuilding(adjustedTimestamp, method, name)
                        }
                    }
                }

                -2,
                -1 -> {}

                else -> throw SelroLixException.Module.Error("Unknown type")
            }
        }
    }

    /**
     * Returns the smartphone current absolute 3D orientation.
     *
     * @return The latest available [Attitude] of the smartphone.
     *
     * @throws MdkException.NotRunning if the session is no longer alive.
     */
    fun readAttitude(): Attitude {
        // The liveness check runs before the core is called, so a dead session never reaches the
        // native read.
        if (!isAlive) throw MdkException.NotRunning()

        // The core writes into these arrays, and any entry it does not fill stays NaN.
        val heading = floatArrayOf(Float.NaN, Float.NaN)
        val quaternion = floatArrayOf(Float.NaN, Float.NaN, Float.NaN, Float.NaN)
        val status = SelroLixCore.gipsReadAttitude(quaternion, heading)

        if (status != 0) {
            // The upper 16 bits of the status select the exception family and the lower 16 bits
            // give the code. For example, 0x00020005 gives ext 2 and code 5.
            val ext = status shr 16
            val code = status and 0xffff
            val message = SelroLixCore.gipsGetLastErrorMessage()

            throw MdkException.toCoreException(ext, code, message)
        }

        // The first two heading values become the first two Attitude arguments, followed by the
        // quaternion array.
        return Attitude(heading[0], heading[1], quaternion)
    }

    /**
     * Enables the deferred feature of the given type on the sensor reader of the target, if the session is alive.
     *
     * @param type The type of the feature to enable.
     */
    fun enableDeferredFeature(type: FeatureRequest.Type) {
        // Unlike readAttitude, a dead session returns here silently. This return happens before
        // the type is checked, so an unsupported type does not throw once the session is no longer
        // alive.
        if (!isAlive) return

        when (type) {
            // Each supported feature maps to a fixed sensor id passed to updateSensor. If the
            // target has no sensor reader, the call is skipped.
            FeatureRequest.Type.BLUETOOTH_LE -> target.sensorReader?.updateSensor(7)
            FeatureRequest.Type.WIFI -> target.sensorReader?.updateSensor(6)
            FeatureRequest.Type.GNSS -> target.sensorReader?.updateSensor(8)

            else -> throw IllegalArgumentException()
        }
    }
}
