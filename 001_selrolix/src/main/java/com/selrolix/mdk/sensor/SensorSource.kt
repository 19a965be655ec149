/*
 * Base for a sensor source that sends inertial and location samples to its listeners and turns
 * sensors on through a bit mask. Subclasses supply the sensor table and the peer readiness and
 * flag calls, and updateSensor works from that table and enabledMask together. Location fixes are
 * shifted toward SelroLix.mockLocation when one is set.
 */
package com.selrolix.mdk.sensor

import com.selrolix.mdk.FeatureRequest
import com.selrolix.mdk.Location
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.MdkException
import kotlinx.coroutines.suspendCancellableCoroutine

internal abstract class SensorSource {
    @JvmField
    val listeners = mutableSetOf<SensorListener>()

    /**
     * Bits of sensors still waiting to be turned on. updateSensor clears a sensor's mask bit once
     * onChange succeeds, and a set upperMask bit makes a failure throw.
     */
    var enabledMask = 0

    val flagsById = mutableMapOf<Int, Int>()

    abstract val sensors: Array<BitFlag>
    // Bitwise OR of all registered flag values
    val sensorFlags: Int get() = flagsById.entries.fold(0) { acc, entry -> acc or entry.value }

    var active = false
    @JvmField
    var timeSource: TimeSource = ZeroCounter()
    val queue = mutableListOf<FeatureRequest>()

    abstract fun setFlags(peerId: Int)
    abstract fun readValue(peerId: Int, value: Int): Int
    abstract fun runWhenReady(block: () -> Unit)
    abstract suspend fun awaitReady(): Location?

    suspend fun awaitReady(block: () -> Unit) {
        suspendCancellableCoroutine<Unit> { continuation ->
            runWhenReady(ResumeOnCompletion(block, continuation))
        }
    }

    fun removeListener(listener: SensorListener) {
        listeners -= listener
        // Once the last listener is gone, the time source restarts from a fresh counter.
        if (listeners.isEmpty()) timeSource = ZeroCounter()
    }

    /**
     * Acts only on table entries whose bit equals index and whose mask bit is set. Example: with
     * enabledMask 0b101, mask 0b001 and upperMask 0b100, success clears the mask to 0b100, and
     * failure throws NotAvailable.
     */
    fun updateSensor(index: Int) {
        for (flag in sensors) if (flag.bit == index) {
            val enabled = 0 != enabledMask and flag.mask
            val failOnError = 0 != enabledMask and flag.upperMask
            if (enabled) {
                if (flag.onChange(failOnError)) {
                    enabledMask = enabledMask and flag.mask.inv()
                    SelroLix.diagnosticLogger?.invoke("SENSOR ENABLED ${flag.name}")
                } else {
                    SelroLix.diagnosticLogger?.invoke("SENSOR FAILED ${flag.name}")
                    if (failOnError) throw MdkException.Sensor.NotAvailable(flag.name)
                }
            }
        }
    }

    fun dispatchInertialData(sample: Int, type: Int, x: Float, y: Float, z: Float) {
        for (listener in listeners) listener.onInertialSensorData(sample, type, x, y, z)
    }

    fun dispatchLocationData(sample: Int, latitude: Double, longitude: Double, altitude: Float, heading: Float, speed: Float, accuracy: Float, provider: Int) {
        var actualLatitude = latitude
        var actualLongitude = longitude

        // Shift real fixes by the offset to the mock location
        val mockLocation = SelroLix.mockLocation
        // The offset is taken once, from the first fix while diffLatitude is NaN, and then reused.
        // With a mock latitude of 10.0 and a first fix of 9.5 the offset is 0.5, so a later 9.6 is
        // sent as 10.1. Other fields pass through unchanged.
        if (null != mockLocation) {
            if (mockLocation.diffLatitude.isNaN()) {
                mockLocation.diffLatitude = mockLocation.location.latitude - actualLatitude
                mockLocation.diffLongitude = mockLocation.location.longitude - actualLongitude
            }
            actualLatitude += mockLocation.diffLatitude
            actualLongitude += mockLocation.diffLongitude
        }

        for (listener in listeners) listener.onLocationSensorData(sample, actualLatitude, actualLongitude, altitude, heading, speed, accuracy, provider)
    }

    companion object {
        var deferredMask = 0
    }
}
