/*
 * Starts and stops device sensors, radio scans and location updates on request from several peers,
 * all sharing one background handler thread. readValue starts that thread and a 100 ms tick if
 * needed, then walks the sensors table. A bit already present in sensorFlags is only reported. A
 * deferred bit is queued as a FeatureRequest. Anything else is started through its BitFlag start
 * lambda. setFlags removes a peer's grant, stops each sensor that no one still holds, and ends the
 * thread once no peer remains. While Wi-Fi, Bluetooth LE or GNSS is running, a 1.5 s poll reports
 * a radio or location service that has been switched off.
 */
package com.selrolix.mdk.sensor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.FeatureRequest
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.internal.CoreEventListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class SensorHub(context: Context) : SensorSource() {
	private val context: Context = context.applicationContext
	/**
	 * Created by readValue and torn down by setFlags when the last peer leaves; sensor events,
	 * location updates and the polls are delivered on this thread's looper.
	 */
	private var handlerThread: HandlerThread? = null
	@JvmField
	internal var handler: Handler? = null
	internal val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
	private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
	private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
	/**
	 * Both magnetometer variants are looked up; the Magnetometer entry chooses between them at
	 * start time from active.
	 */
	private val uncalibratedMagnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
	private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
	private val gyroscope: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
	private val pressureSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
	private val temperatureSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
	private val humiditySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY)
	var lastLocation: Location? = null
	private var bluetoothActive = false
	private var wifiActive = false
	private var gnssActive = false
	/**
	 * True while an availabilityCheck chain is pending; each radio's stop lambda recomputes it
	 * from the other two flags, so the chain stops rescheduling once no radio is active.
	 */
	private var pollScheduled = false
	private val wifiScanner = WifiScanReceiver(context, SessionHolder(this))
	private val bleScanner = BleScanner(context, RadioDataForwarder(this))
	override val sensors = arrayOf(
		// il periodo di campionamento (µs) deriva dalla frequenza configurata nel core
		BitFlag(0, "Accelerometer", { _ ->
			val rate = intArrayOf(0)
			// A nonzero status is split into its upper and lower 16 bits for the exception; for
			// example, 0x00030005 gives 3 and 5.
			val result = SelroLixCore.gipsGetParameter(rate, 2)
			if (result != 0)
				throw MdkException.toCoreException(result shr 16, result and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
			// The period passed is in microseconds, 1000000 / rate[0]; a rate of 100 gives 10000
			// µs. The result is false if the device has no accelerometer or registration fails.
			accelerometer != null && sensorManager.registerListener(sensorListener, accelerometer, 1000000 / rate[0], handler)
		}) {
			sensorManager.unregisterListener(sensorListener, accelerometer)
		},
		BitFlag(1, "Magnetometer", { _ ->
			val rate = intArrayOf(0)
			val result = SelroLixCore.gipsGetParameter(rate, 3)
			if (result != 0)
				throw MdkException.toCoreException(result shr 16, result and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
			// onReset reads active again to unregister the same variant, so active must keep its
			// value between start and stop.
			if (active) magnetometer != null && sensorManager.registerListener(sensorListener, magnetometer, 1000000 / rate[0], handler)
			else uncalibratedMagnetometer != null && sensorManager.registerListener(sensorListener, uncalibratedMagnetometer, 1000000 / rate[0], handler)
		}) {
			if (active)
				sensorManager.unregisterListener(sensorListener, magnetometer)
			else
				sensorManager.unregisterListener(sensorListener, uncalibratedMagnetometer)
		},
		BitFlag(2, "Gyroscope", { _ ->
			val rate = intArrayOf(0)
			val result = SelroLixCore.gipsGetParameter(rate, 4)
			if (result != 0)
				throw MdkException.toCoreException(result shr 16, result and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
			gyroscope != null && sensorManager.registerListener(sensorListener, gyroscope, 1000000 / rate[0], handler)
		}) {
			sensorManager.unregisterListener(sensorListener, gyroscope)
		},
		BitFlag(4, "Pressure", { e -> pressureSensor != null && sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL, handler)}) {
			sensorManager.unregisterListener(sensorListener, pressureSensor)
		},
		BitFlag(3, "Temperature", { e -> temperatureSensor != null && sensorManager.registerListener(sensorListener, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL, handler)}) {
			sensorManager.unregisterListener(sensorListener, temperatureSensor)
		},
		BitFlag(5, "Humidity", { e -> humiditySensor != null && sensorManager.registerListener(sensorListener, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL, handler)}) {
			sensorManager.unregisterListener(sensorListener, humiditySensor)
		},
		BitFlag(6, "Wi-Fi", { _ ->
			wifiActive = wifiScanner.start(handler!!)
			if (wifiActive && !pollScheduled) {
				pollScheduled = true
				handler?.postDelayed(availabilityCheck, 1500)
			}
			wifiActive
		}) {
			wifiActive = false
			// Keeps the poll alive only if another radio is still active.
			pollScheduled = bluetoothActive || gnssActive
			wifiScanner.scanning = false
			wifiScanner.context.unregisterReceiver(wifiScanner)
		},
		BitFlag(7, "BluetoothLe", { d -> startBluetoothLe(context, d, this) }) {
			bluetoothActive = false
			pollScheduled = wifiActive || gnssActive
			bleScanner.stopScan()
		},
		BitFlag(8, "GNSS", { d -> startGnss(context, d, this) }) {
			gnssActive = false
			pollScheduled = bluetoothActive || wifiActive
			locationManager.removeUpdates(locationListener)
		},
		// Nessun listener locale: si accoda solo la FeatureRequest per il motore
		BitFlag(9, "Tracking Pose",
			{ d ->
				queue.add(
					FeatureRequest(
						if (d) FeatureRequest.Action.LINK_MANDATORY else FeatureRequest.Action.LINK_OPTIONAL,
						FeatureRequest.Type.TRACKING_POSE
					)
				)
				// Always reports success, so these two entries never make readValue throw.
				true
			},
			{
				queue.add(FeatureRequest(FeatureRequest.Action.UNLINK, FeatureRequest.Type.TRACKING_POSE))
			}
		),
		BitFlag(10, "Inferred Location",
			{ d ->
				queue.add(
					FeatureRequest(
						if (d) FeatureRequest.Action.LINK_MANDATORY else FeatureRequest.Action.LINK_OPTIONAL,
						FeatureRequest.Type.INFERRED_LOCATION
					)
				)
				true
			},
			{
				queue.add(FeatureRequest(FeatureRequest.Action.UNLINK, FeatureRequest.Type.INFERRED_LOCATION))
			}
		)
	)
	/**
	 * Declared after sensors, but the lambdas there read these fields only when called, after
	 * construction has finished.
	 */
	private val locationListener = LocationForwarder(this)
	private val sensorListener = SensorDispatcher(this)

	/**
	 * If no handler thread exists, the task is silently dropped.
	 */
	override fun runWhenReady(task: () -> Unit) {
		handler?.post(task)
	}
	
	override fun readValue (peerId: Int, value: Int): Int {
		// The first call creates the thread and starts the tick; later calls reuse them until
		// setFlags ends the thread.
		handlerThread?: run {
			handlerThread = HandlerThread("SelroLix")
			handlerThread!!.start()
			handler = Handler(handlerThread!!.looper)
			handler!!.postDelayed(sampleTask, 100)
		}
		
		var mask = 0
		val masks = sensorFlags
		queue.clear()
		// Deferred marks are kept only for sensors another peer still holds; the others are stale.
		enabledMask = enabledMask and (masks or (masks shl 16))
		sensors.forEach { sensor ->
			val activate = value.and(sensor.mask) != 0
			// upperMask marks the request as mandatory: a failed start then throws instead of
			// being skipped.
			val mandatory = value.and(sensor.upperMask) != 0
			if (activate) {
				// Already running for someone, so it is reported without starting it a second
				// time.
				if (masks.and(sensor.mask) != 0) {
					mask = mask or sensor.mask
				} else {
					try {
						// A set deferredMask bit defers the sensor: a FeatureRequest is queued instead
						// of starting it locally. Only bits 6, 7 and 8 may reach this point; any
						// other bit throws.
						if (deferredMask.and(sensor.mask) != 0) {
							queue.add(FeatureRequest(
								if (mandatory) FeatureRequest.Action.LINK_MANDATORY else FeatureRequest.Action.LINK_OPTIONAL,
								when (sensor.bit) {
									6 -> FeatureRequest.Type.WIFI
									7 -> FeatureRequest.Type.BLUETOOTH_LE
									8 -> FeatureRequest.Type.GNSS
									else -> throw SelroLixException.Impossible()
								}
							))
							// The enabledMask bit tells setFlags not to call onReset on a sensor
							// that was never started here.
							enabledMask = enabledMask or sensor.mask
							if (mandatory) {
								enabledMask = enabledMask or sensor.upperMask
							}
							mask = mask or sensor.mask
							SelroLix.diagnosticLogger?.invoke("SENSOR DEFERRED ${sensor.name}")
						} else if (sensor.onChange(mandatory)) {
							mask = mask or sensor.mask
							SelroLix.diagnosticLogger?.invoke("SENSOR ENABLED ${sensor.name}")
						} else {
							SelroLix.diagnosticLogger?.invoke("SENSOR FAILED ${sensor.name}")
							if (mandatory)
								// An optional sensor that fails is left out of the returned mask
								// without an error.
								throw MdkException.Sensor.NotAvailable(sensor.name)
						}
					} catch (e: Throwable) {
						// Records the bits started before the failure, so that setFlags can later
						// stop them for this peer.
						flagsById.put(peerId, mask)
						throw e
					}
				}
			}
		}
		flagsById.put(peerId, mask)
		return mask
	}
	
	/**
	 * Compares sensorFlags before and after removing the peer, so it stops only the bits this
	 * removal released.
	 */
	override fun setFlags(peerId: Int) {
		val mask = sensorFlags
		flagsById.remove(peerId)
		val masks = sensorFlags
		queue.clear()
		sensors.forEach { sensor ->
			if (mask.and(sensor.mask) != 0 && masks.and(sensor.mask) == 0 && enabledMask.and(sensor.mask) == 0) {
				sensor.onReset()
				SelroLix.diagnosticLogger?.invoke("SENSOR DISABLED ${sensor.name}")
			}
		}
		
		// With no peers left, the looper stops; the next readValue builds a new thread.
		if (flagsById.isEmpty()) {
			handlerThread?.quitSafely()
			handlerThread = null
			handler = null
		}
	}
	
	/**
	 * Lists only the uncalibrated magnetometer, under "magnetic"; a null name or vendor is written
	 * as the string "null".
	 */
	fun describeSensors (): String {
		val infos = mutableListOf<SensorInfo>()
		
		accelerometer?.let { infos.add(SensorInfo("accelerometer", it.name ?: "null", it.vendor ?: "null", it.version)) }
		uncalibratedMagnetometer?.let { infos.add(SensorInfo("magnetic", it.name ?: "null", it.vendor ?: "null", it.version)) }
		gyroscope?.let { infos.add(SensorInfo("gyroscope", it.name ?: "null", it.vendor ?: "null", it.version)) }
		pressureSensor?.let { infos.add(SensorInfo("pressure", it.name ?: "null", it.vendor ?: "null", it.version)) }
		temperatureSensor?.let { infos.add(SensorInfo("temperature", it.name ?: "null", it.vendor ?: "null", it.version)) }
		humiditySensor?.let { infos.add(SensorInfo("humidity", it.name ?: "null", it.vendor ?: "null", it.version)) }
		
		return Json.encodeToString(SensorInfoList.Companion.serializer(), SensorInfoList(ArrayList(infos)))
	}
	
	override suspend fun awaitReady (): com.selrolix.mdk.Location? {
		// Both location permissions are required; a missing permission throws NotAuthorized, and
		// location turned off throws NotAvailable.
		return if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (isLocationEnabled()) {
				// The lookup runs on the IO dispatcher, so the caller's thread is not blocked.
				withContext(Dispatchers.IO) { LastKnownLocationFinder(this@SensorHub).find() }
			} else throw MdkException.Sensor.NotAvailable("GNSS")
		} else throw MdkException.Sensor.NotAuthorized("GNSS")
	}
	
	fun isLocationEnabled(): Boolean {
		// Below API 28, location counts as enabled if either the GPS or the network provider is
		// on.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			locationManager.isLocationEnabled
		} else locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
	}
	
	/**
	 * Reposts itself every 100 ms while the handler exists, passing each listener the same
	 * timeSource.size() value.
	 */
	private val sampleTask: Runnable = Runnable { val now = timeSource.size(); listeners.forEach { it.onTick(now) }; handler?.postDelayed(sampleTask, 100) }
	
	private val availabilityCheck: Runnable = Runnable {
		// Only the first failing radio is reported; after a report the chain does not reschedule
		// itself.
		when {
			wifiActive && !wifiScanner.wifiManager.isWifiEnabled ->
				CoreEventListener.fireException(
					MdkException.Sensor.NotAvailable("Wi-Fi")
				)
			bluetoothActive && (!bleScanner.isBluetoothEnabled() || !isLocationEnabled()) ->
				CoreEventListener.fireException(
					MdkException.Sensor.NotAvailable("BluetoothLe")
				)
			gnssActive && !isLocationEnabled() ->
				CoreEventListener.fireException(
					MdkException.Sensor.NotAvailable("GNSS")
				)
			// Reached only when every active radio is still usable.
			pollScheduled -> handler?.postDelayed(availabilityCheck, 1500)
		}
	}
	
	private companion object {
		@JvmStatic
		private fun startBluetoothLe (context: Context, mandatory: Boolean, hub: SensorHub): Boolean {
			val permitted =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					context.checkSelfPermission(
						Manifest.permission.BLUETOOTH_SCAN
					) == PackageManager.PERMISSION_GRANTED
				else
					context.checkSelfPermission(
						Manifest.permission.BLUETOOTH
					) == PackageManager.PERMISSION_GRANTED

			if (permitted) {
				// Returns false even when the request is mandatory; readValue then throws
				// NotAvailable for it.
				if (!hub.bleScanner.isBluetoothEnabled() || !hub.isLocationEnabled()) {
					return false
				}
				val scanner = hub.bleScanner
				val adapter = scanner.adapter
				hub.bluetoothActive = if (adapter != null && adapter.isEnabled) {
					// A positive scanDuration runs periodic scans in a coroutine; otherwise a
					// single continuous scan is started and its scanner is kept for stopScan.
					if (BleScanner.scanDuration > 0L) {
						// scansione periodica su coroutine
						scanner.job = scanner.scope.launch { BleScanLoop(scanner).run(this) }
						true
					} else {
						val leScanner = scanner.adapter?.bluetoothLeScanner
						if (leScanner == null) {
							false
						} else {
							leScanner.startScan(null, scanner.scanSettings, scanner.scanCallback)
							scanner.scanner = leScanner
							true
						}
					}
				} else {
					false
				}
				// The poll is scheduled only when the scan actually started.
				if (hub.bluetoothActive && !hub.pollScheduled) {
					hub.pollScheduled = true
					hub.handler?.postDelayed(hub.availabilityCheck, 1500)
				}
				return hub.bluetoothActive
			} else if (mandatory) {
				throw MdkException.Sensor.NotAuthorized("BluetoothLe")
			} else {
				return false
			}
		}
		
		@JvmStatic
		private fun startGnss (context: Context, mandatory: Boolean, hub: SensorHub): Boolean {
			// GNSS requires both fine and coarse permission; without them, only a mandatory
			// request throws.
			if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return if (!hub.isLocationEnabled()) {
					false
				} else {
					// Both the network and GPS providers report every 1000 ms with no minimum
					// distance, on the hub's looper.
					hub.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, hub.locationListener, hub.handler?.looper)
					hub.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, hub.locationListener, hub.handler?.looper)
					hub.gnssActive = true
					if (!hub.pollScheduled) {
						hub.pollScheduled = true
						hub.handler?.postDelayed(hub.availabilityCheck, 1500)
					}
					true
				}
			} else if (mandatory) {
				throw MdkException.Sensor.NotAuthorized("GNSS")
			} else {
				return false
			}
		}
	}
}
