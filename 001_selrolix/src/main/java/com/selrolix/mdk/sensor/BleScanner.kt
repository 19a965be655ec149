package com.selrolix.mdk.sensor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Bluetooth Low Energy scanner set up for low-latency scans without report delay.
 */
internal class BleScanner(
    context: Context,
    val callback: RadioDataForwarder
) : BleEmitterRegistry() {

    val scanCallback = BleScanCallback(this)
    val scope = CoroutineScope(Dispatchers.Default)

    var adapter: BluetoothAdapter? = null
    var scanner: BluetoothLeScanner? = null
    var scanSettings: ScanSettings? = null
    var job: Job? = null

    /**
     * Stops the running scan: cancels the scan job when scans are time-limited, otherwise stops the
     * scanner if Bluetooth is enabled.
     */
    fun stopScan() {
        // With a time-limited scan only the job is cancelled and cleared; the scan loop then stops
        // the scanner itself.
        if (scanDuration > 0L) {
            job?.cancel()
            job = null
        } else if (isBluetoothEnabled()) {
            scanner?.stopScan(scanCallback)
            // Clearing the reference makes a repeated call do nothing.
            scanner = null
        }
    }

    /**
     * Returns whether the scanner points to an enabled [BluetoothAdapter].
     */
    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled ?: false

    companion object {

        /**
         * Length in milliseconds of a time-limited scan; 0 below API 26, where the scanner is
         * stopped directly.
         */
        val scanDuration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 180,000 ms is three minutes.
            180_000L
        } else {
            0L
        }

        /**
         * The UUID of the Eddystone BLE service.
         */
        val serviceUuid = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")
    }

    init {
        // The adapter and the scan settings are only set up on devices with Bluetooth Low Energy.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            val systemService = context.getSystemService(Context.BLUETOOTH_SERVICE)
            // The manager may report no adapter, in which case adapter stays null and
            // isBluetoothEnabled() returns false.
            adapter = (systemService as BluetoothManager).adapter

            // A report delay of 0 delivers each result as it arrives instead of in batches.
            scanSettings = ScanSettings.Builder()
                .setReportDelay(0)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
        }
    }
}
