/*
 * Streams a recorded sensor file line by line, waits until a listener exists, then turns each
 * semicolon-separated record into a listener callback chosen by its leading tag. Field 1 of every
 * record is the event time, which moves the sensor's shared playbackTime forward and sets how long
 * to sleep. Each record is dispatched while holding sensor.mutex. A tick callback is sent at most
 * once every 100 time units. Reading stops when the player stops playing, at end of file or at the
 * first blank line.
 */
package com.selrolix.mdk.sensor

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import kotlin.io.encoding.Base64

/**
 * Replays a recorded sensor file into the sensor's listeners, one event per line. Recorded timing
 * is kept unless the player fast-forwards.
 */
internal class SensorFileReader(private val sensor: SensorFilePlayer) {
    suspend fun read() {
        Logger.debug("Open sensor file ${sensor.name}")
        // The file path is sensor.name itself, and the buffer is closed by use even when a parse
        // error ends the loop.
        val buffer = FileSystem.SYSTEM.source(sensor.name.toPath()).buffer()
        buffer.use {
            var lastSentTime = 0
            // Polls every 100 ms until a listener is registered, so events are not read and
            // dropped before anyone can receive them; stopping playback also ends the wait.
            while (sensor.playing && sensor.listeners.isEmpty()) { delay(100) }
            while (sensor.playing) {
                val line = it.readUtf8Line()
                // A blank line ends playback just as end of file does, so any records after it are
                // never read.
                if (line == null || line.isBlank()) break
                // The trailing semicolon is stripped so split does not leave an empty last field;
                // "A;50;x;y;1;2;3;" gives seven tokens.
                val tokens = line.removeSuffix(";").split(";")
                // H records are skipped before any time is parsed, so they neither delay playback
                // nor move playbackTime.
                if (tokens[0] == "H") continue
                // toUInt throws on a negative or non-numeric time, which ends read() with an
                // exception.
                val eventTime = tokens[1].toUInt()
                // Without fast-forward this sleeps for the gap to the previous event, so playback runs at
                // recorded speed. Fast-forwarding, events go out as fast as they are read.
                if (sensor.fastForward.not() && eventTime > sensor.playbackTime) {
                    delay((eventTime - sensor.playbackTime).toLong())
                }
                // Time is never allowed to go backwards: with playbackTime 1000 and an event at
                // 900, a warning is logged and the event is sent at 1000.
                val time = if (eventTime < sensor.playbackTime) {
                    Log.w("NAVSDK", "Wrong time in sensor file ${tokens[0]}: $eventTime < ${sensor.playbackTime}", null)
                    sensor.playbackTime
                } else {
                    eventTime
                }
                sensor.playbackTime = time
                // Ticks and data callbacks run while holding sensor.mutex, so other code locking
                // the same mutex cannot run in the middle of a dispatch.
                sensor.mutex.withLock {
                    // With lastSentTime 0, an event at 50 sends no tick, one at 101 sends a tick
                    // and sets lastSentTime to 101, and the next tick needs a time above 201.
                    if (time - lastSentTime.toUInt() > 100u) {
                        lastSentTime = time.toInt()
                        sensor.listeners.forEach { l -> l.onTick(time.toInt()) }
                    }
                    // Tags not listed here are skipped silently, though their time still advances
                    // playbackTime.
                    when (tokens[0]) {
                        "A" -> {
                            sensor.dispatchInertialData(
                                time.toInt(),
                                0,
                                tokens[4].toFloat(),
                                tokens[5].toFloat(),
                                tokens[6].toFloat()
                            )
                        }

                        "M" -> {
                            sensor.dispatchInertialData(
                                time.toInt(),
                                1,
                                tokens[4].toFloat(),
                                tokens[5].toFloat(),
                                tokens[6].toFloat()
                            )
                        }

                        "G" -> {
                            sensor.dispatchInertialData(
                                time.toInt(),
                                2,
                                tokens[4].toFloat(),
                                tokens[5].toFloat(),
                                tokens[6].toFloat()
                            )
                        }

                        "W" -> {
                            // Field 4 is decoded once and the same array is passed to every
                            // listener.
                            val data = Base64.decode(tokens[4])
                            sensor.listeners.forEach { l ->
                                l.onRadioSensorData(time.toInt(), 10, data)
                            }
                        }

                        "B" -> {
                            val data = Base64.decode(tokens[4])
                            sensor.listeners.forEach { l ->
                                l.onRadioSensorData(time.toInt(), 11, data)
                            }
                        }

                        "C" -> {
                            val trackingType = tokens[4].toInt()
                            // All fields from 5 to the end become floats, so the array length
                            // follows the record.
                            val data =
                                tokens.subList(5, tokens.size).map { t -> t.toFloat() }
                                    .toFloatArray()
                            sensor.listeners.forEach { l ->
                                l.onTrackingPose(time.toInt(), trackingType, data)
                            }
                        }

                        "F" -> {
                            val trackingType = tokens[4].toInt()
                            val markerId = tokens[5].toInt()
                            val data =
                                tokens.subList(6, tokens.size).map { t -> t.toFloat() }
                                    .toFloatArray()
                            sensor.listeners.forEach { l ->
                                l.onMarkerPose(time.toInt(), trackingType, markerId, data)
                            }
                        }

                        "Z1" -> {
                            val algorithm = tokens[4].toInt()
                            val lat = tokens[5].toDouble()
                            val lon = tokens[6].toDouble()
                            val accuracy = tokens[7].toFloat()
                            // subList(8, 15) takes exactly fields 8 to 14, seven values, so a Z1
                            // record needs at least 15 fields or it throws; offsets take
                            // everything after.
                            val buildingRotation =
                                tokens.subList(8, 15).map { t -> t.toFloat() }.toFloatArray()
                            val offsets =
                                tokens.subList(15, tokens.size).map { t -> t.toFloat() }
                                    .toFloatArray()
                            sensor.listeners.forEach { l ->
                                l.onInferredLocation(
                                    time.toInt(),
                                    algorithm,
                                    lat,
                                    lon,
                                    accuracy,
                                    buildingRotation,
                                    offsets
                                )
                            }
                        }

                        "Z2" -> {
                            val algorithm = tokens[4].toInt()
                            // Four values from fields 5 to 8, with the rest as offsets.
                            val rotation =
                                tokens.subList(5, 9).map { t -> t.toFloat() }.toFloatArray()
                            val offsets =
                                tokens.subList(9, tokens.size).map { t -> t.toFloat() }
                                    .toFloatArray()
                            sensor.listeners.forEach { l ->
                                l.onInferredOrientation(
                                    time.toInt(),
                                    algorithm,
                                    rotation,
                                    offsets
                                )
                            }
                        }

                        "Z3" -> {
                            val algorithm = tokens[4].toInt()
                            val floor = tokens[5].toInt()
                            sensor.listeners.forEach { l ->
                                l.onInferredFloor(
                                    time.toInt(),
                                    algorithm,
                                    floor
                                )
                            }
                        }

                        "S" -> {
                            val lat = tokens[4].toDouble()
                            val lon = tokens[5].toDouble()
                            val altitude = tokens[6].toFloat()
                            val bearing = tokens[7].toFloat()
                            val speed = tokens[8].toFloat()
                            val accuracy = tokens[9].toFloat()
                            sensor.dispatchLocationData(
                                time.toInt(),
                                lat,
                                lon,
                                altitude,
                                bearing,
                                speed,
                                accuracy,
                                0
                            )
                        }
                    }
                }
            }
        }
        // Reached after a stop, end of file or blank line, but not when parsing throws.
        println("End ${sensor.name}")
    }
}
