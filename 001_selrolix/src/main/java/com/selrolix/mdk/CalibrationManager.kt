/*
 * Runs one sensor calibration session at a time from shared object state. beginCalibration claims
 * the calibration feature, picks a native mode, resets that state and registers MySensorListener
 * on the sensor reader. For every inertial sample the listener appends a record to a binary log.
 * In the two magnetic modes it also integrates type 2 samples into Euler angles, marks the
 * orientation cells visited and reports progress. endCalibration hands the log to the native core
 * for the result, while abortCalibration only releases the session; either one expects a session
 * opened by a successful beginCalibration.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException.Impossible
import com.selrolix.mdk.CalibrationType.Leveled
import com.selrolix.mdk.CalibrationType.MagneticFast
import com.selrolix.mdk.CalibrationType.MagneticFull
import com.selrolix.mdk.CalibrationType.Stationary
import com.selrolix.mdk.sensor.ClockCounter
import com.selrolix.mdk.sensor.EulerAngles
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.SensorTimeCounter
import com.selrolix.mdk.sensor.OrientationTracker
import com.selrolix.mdk.sensor.SensorSource
import com.selrolix.mdk.sensor.SensorListener
import com.selrolix.mdk.sensor.TestHarness
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlinx.io.writeFloat
import kotlinx.io.writeUByte

object CalibrationManager {
	/**
	 * Serialises progress callbacks, which are launched as separate coroutines and could otherwise
	 * reach the listener concurrently.
	 */
	private val calibrationLock = Mutex()
	/**
	 * Only modes 1 and 2 enable orientation tracking in MySensorListener, and translate maps these
	 * same two values back to MagneticFull and MagneticFast.
	 */
	private var calibrationMode: Int = 0
	private var calibrationState: OrientationTracker? = null
	/**
	 * Last percentage reported, so the listener hears only about changes, not every sample.
	 */
	private var lastPercent = 0
	private var calibrationListener: CalibrationListener? = null
	private var calibrationScope: CoroutineScope? = null
	/**
	 * Holds the raw sample records until endCalibration sends them to the core.
	 */
	private var sensorLog: Buffer? = null
	private var sensorSession: SensorSource? = null
	
	suspend fun beginCalibration(type: CalibrationType, listener: CalibrationListener, scope: CoroutineScope = SelroLix.defaultScope): Any =
		Feature.start(Feature.CALIBRATION, this) {
			Logger.writeLog('A', 16, "CalibrationManager.beginCalibration($type)", false)
			// Mode passed to the native calibration routine
			calibrationMode = when (type) {
				Stationary -> 8
				Leveled -> 12
				MagneticFast -> 2
				MagneticFull -> 1
			}
			sensorLog = Buffer()
			calibrationState = OrientationTracker()
			// Each calibration reports its own progress from 0, whatever the last one reached.
			lastPercent = 0
			calibrationListener = listener
			calibrationScope = scope
			TestHarness.calibrationFile?.let{
				if (TestHarness.config != null) {
					val parts = it.split(',').map{ it.trim() }
					// The file entry is "path[,lon,lat]"; a location is built only when both
					// coordinates are present.
					val location =
						if (parts.size > 2)
							Location(parts[1].toDouble(), parts[2].toDouble())
						else
							null
					SelroLix.setSensorFile(parts[0], location)
				}
			}
			// On any failure below, every field set above is cleared and the feature released
			// before rethrowing, so a later beginCalibration starts from nothing.
			val r = SelroLix.sensorReader
			try {
				val requiredFeatures = when (type) {
					MagneticFull, MagneticFast ->
						458759
					Stationary, Leveled ->
						327685
				}
				r.active = false
				r.readValue(2, requiredFeatures)
				r.awaitReady {
					// The time source is chosen only by the first listener to attach, so it is not
					// replaced under listeners already registered; it becomes SensorTimeCounter
					// when any of the low three bits of sensorFlags is set.
					if (r.listeners.isEmpty()) {
						   val precision = r.sensorFlags and 7
						   r.timeSource = if (precision != 0) SensorTimeCounter(0) else ClockCounter(0)
					}
					r.listeners.add(MySensorListener)
				}
			} catch (e: Throwable) {
				Logger.error("Calibration aborted", e)
				r.setFlags(2)
				Feature.owner = null
				Feature.current = Feature.NONE
				sensorLog = null
				sensorSession = null
				calibrationState = null
				calibrationScope = null
				calibrationListener = null
				throw e
			}
			sensorSession = r
		}
	
	suspend fun endCalibration() {
		// A computation the core refuses is thrown only once the calibration is over, so its
		// sensors and listener are released all the same.
		var error: MdkException? = null
		Feature.stop(Feature.CALIBRATION, this) {
			Logger.writeLog('A', 16, "CalibrationManager.endCalibration()", false)
			// Throws if no session was opened by beginCalibration.
			val r = sensorSession!!
			r.awaitReady {
				sensorLog!!.use {
					// Marks the end of the log after the last record, so the core receives it as
					// the final byte.
					it.writeUByte(0xFFu)
					it.flush()
					val log = it.readByteArray()
					val result = SelroLixCore.gipsComputeCalibration(calibrationMode, log)
					// A non-zero result is split into its high and low 16 bits; for example
					// 0x00030005 gives 3 and 5.
					if (result != 0)
						error = MdkException.toCoreException(result shr 16, result and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
				}
				// Runs whether or not the computation succeeded, since the error is only thrown
				// after the stop block.
				r.setFlags(2)
				r.removeListener(MySensorListener)
			}
			sensorLog = null
			sensorSession = null
			calibrationState = null
			calibrationScope = null
			calibrationListener = null
		}
		error?.let { throw it }
	}
	
	suspend fun abortCalibration() =
		Feature.stop(Feature.CALIBRATION, this) {
			Logger.writeLog('A', 16, "CalibrationManager.abortCalibration()", false)
			val r = sensorSession!!
			r.awaitReady {
				r.setFlags(2)
				r.removeListener(MySensorListener)
			}
			sensorLog = null
			sensorSession = null
			calibrationState = null
			calibrationScope = null
			calibrationListener = null
		}
	
	/**
	 * Accepts only the two magnetic mode numbers and throws Impossible for any other value.
	 */
	internal fun translate(calType: Int): Array<CalibrationType> =
		when (calType) {
			1 ->
					arrayOf(MagneticFull)
			2 ->
					arrayOf(MagneticFast)
			else ->
				throw Impossible()
		}
	
	internal object MySensorListener: SensorListener {
		override fun onTrackingPose(timestamp: Int, state: Int, pose: FloatArray?) {}
		override fun onMarkerPose(timestamp: Int, type: Int, id: Int, pose: FloatArray?) {}
		override fun onInertialSensorData(timestamp: Int, type: Int, x: Float, y: Float, z: Float) {
			// Each record is 17 bytes: the type truncated to one unsigned byte, the Int timestamp,
			// then three floats.
			sensorLog?.let {
				it.writeUByte(type.toUByte())
				it.writeInt(timestamp)
				it.writeFloat(x)
				it.writeFloat(y)
				it.writeFloat(z)
			}
			val t = calibrationState
			if ((calibrationMode == 1 || calibrationMode == 2) && type == 2 && t != null) {
				// Integrate the angular rates into the Euler angles
				val a = t.angles
				// A negative sampleIndex means there is no earlier sample yet, so the first one
				// only seeds the time base.
				if (a.sampleIndex < 0)
					a.sampleIndex = timestamp
				else {
					val cr = cos(a.roll)
					val sr = sin(a.roll)
					val cp = cos(a.pitch)
					val sp = sin(a.pitch)
					// Near a pitch cosine of zero the rates cannot be converted, so the step is
					// skipped; sampleIndex is kept, and the next dt spans the skipped sample.
					if (!(abs(cp) < 0.0001)) {
						val tp = sp / cp
						val dt = (timestamp - a.sampleIndex).toDouble() / 1000.0
						a.sampleIndex = timestamp
						a.roll = EulerAngles.normalizeAngle(a.roll + (x + z * cr * tp + y * sr * tp) * dt)
						a.pitch = EulerAngles.normalizeAngle(a.pitch + (y * cr - z * sr) * dt)
						a.yaw = EulerAngles.normalizeAngle(a.yaw + (y * sr / cp + z * cr / cp) * dt)
					}
				}
				// Mark the covered cell of the 24 x 24 orientation grid
				val cb = t.angles
				val w = OrientationTracker.UNIT_SCALE
				val cr = cos(cb.roll)
				val sr = sin(cb.roll)
				val cp = cos(cb.pitch)
				val sp = sin(cb.pitch)
				val cy = cos(cb.yaw)
				val sy = sin(cb.yaw)
				val rx0 = cy * cp
				val rx1 = cy * sp * sr - sy * cr
				val rx2 = cy * sp * cr + sy * sr
				val ry0 = sy * cp
				val ry1 = sy * sp * sr + cy * cr
				val ry2 = sy * sp * cr - cy * sr
				val rz0 = w[0]
				val rz1 = w[1]
				val rz2 = w[2]
				// Rotates the fixed unit vector by the current angles; the horizontal components
				// give the azimuth index theta and the vertical part gives phi, which together
				// pick one cell.
				val vx = rz0 * rx0 + rz1 * rx1 + rz2 * rx2
				val vy = rz0 * ry0 + rz1 * ry1 + rz2 * ry2
				val theta = (EulerAngles.normalizeAngle(atan2(vy, vx)) * 3.819718634205488).toInt()
				val rvx = rz0 * -sp + rz1 * (cp * sr) + rz2 * (cp * cr)
				val hv = sqrt(rz0 * rz0 + rz1 * rz1 + rz2 * rz2)
				val phi = (EulerAngles.normalizeAngle(acos(rvx / hv)) * 2 * 3.819718634205488).toInt()
				val cellIndex = theta * 24 + phi
				// Each cell counts once, so cursor is the number of distinct cells visited, at
				// most 576.
				if (!t.flags[cellIndex]) {
					t.flags[cellIndex] = true
					t.cursor++
				}
				val progress = t.cursor / 576.0
				// Example: with 150 cells visited, 150/576 gives 26 percent, which is final in
				// mode 2 (above 25) but not in mode 1 (above 60).
				val progressThreshold = if (calibrationMode == 1) 60 else 25
				val newPercent = (progress * 100.0).toInt()
				val newIsFinal = newPercent > progressThreshold
				if (newPercent != lastPercent) {
					lastPercent = newPercent
					val cl = calibrationListener
					val cs = calibrationScope
					if (cl != null && cs != null)
						cs.launch {
							calibrationLock.withLock {
								// Checked again when the coroutine runs, so updates that arrive
								// after end or abort are dropped.
								if (Feature.CALIBRATION == Feature.current)
									cl.onProgress(newPercent, newIsFinal)
							}
						}
				}
			}
		}
		override fun onEnvironmentalSensorData(timestamp: Int, type: Int, x: Float) {}
		override fun onRadioSensorData(timestamp: Int, type: Int, data: ByteArray) {}
		override fun onLocationSensorData(
			timestamp: Int,
			latitude: Double,
			longitude: Double,
			altitude: Float,
			bearing: Float,
			speed: Float,
			accuracy: Float,
			provider: Int
		) {}
		override fun onInferredLocation(
			timestamp: Int,
			method: Int,
			latitude: Double,
			longitude: Double,
			elevation: Float,
			pose: FloatArray,
			covariance: FloatArray
		) {}
		override fun onInferredOrientation(
			timestamp: Int,
			method: Int,
			quaternion: FloatArray,
			covariance: FloatArray
		) {}
		override fun onInferredFloor(timestamp: Int, method: Int, level: Int) {}
		override fun onInferredBuilding(timestamp: Int, method: Int, mapId: String?) {}
		override fun onTick(timestamp: Int) {}
	}
}
