/*
 * Runs one scan loop for one BleScanner: `owner.scanner` holds the active LE scanner from
 * startScan until stopScan, and the loop, its failure path and its cleanup all read and clear it.
 * If Bluetooth is missing or disabled, or the adapter has no LE scanner, the loop reports
 * NotAvailable, cancels the caller's scope and exits. The finally block then runs whether the loop
 * ended by cancellation, by error or by break.
 */
package com.selrolix.mdk.sensor

import android.bluetooth.le.ScanFilter
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Periodic start/stop cycle of the BLE scanner: each round starts a scan, waits
 * [BleScanner.scanDuration] and stops it again, until [run]'s scope is no longer active.
 */
internal class BleScanLoop(private val owner: BleScanner) {
    suspend fun run(scope: CoroutineScope) {
        // Set only when the loop exits because Bluetooth LE is unavailable; finally then skips
        // stopScan and the "Stopped scanner" log.
        var noAdapter = false
        try {
            while (scope.isActive) {
                val adapter = owner.adapter
                // True for a null adapter as well as a disabled one.
                if (adapter?.isEnabled != true) {
                    noAdapter = true
                    CoreEventListener.fireException(
                        MdkException.Sensor.NotAvailable("BluetoothLe")
                    )
                    // Cancels the whole scope passed in, not just this loop; break leaves before
                    // any scan is started in this round.
                    scope.cancel()
                    break
                }

                // In background mode only the service's beacons are scanned; otherwise no filter is set.
                val filters =
                    if (SelroLix.isBackgroundModeEnabled) {
                        arrayListOf(
                            ScanFilter.Builder()
                                .setServiceUuid(BleScanner.serviceUuid)
                                .setServiceData(BleScanner.serviceUuid, null, null)
                                .build()
                        )
                    } else {
                        null
                    }

                // `also` runs startScan only when bluetoothLeScanner is non-null, so a null here
                // means no scan was started.
                owner.scanner =
                    owner.adapter?.bluetoothLeScanner?.also {
                            it.startScan(filters, owner.scanSettings, owner.scanCallback)
                        }

                if (owner.scanner == null) {
                    noAdapter = true
                    CoreEventListener.fireException(
                        MdkException.Sensor.NotAvailable("BluetoothLe")
                    )
                    scope.cancel()
                    break
                }

                // Cancellable: if the scope is cancelled during the wait, the exception reaches
                // finally with scanner still set.
                delay(BleScanner.scanDuration)
                // stopScan is only called while the adapter is enabled, but the scanner reference
                // is cleared either way.
                if (owner.adapter?.isEnabled == true) {
                    owner.scanner?.stopScan(owner.scanCallback)
                }
                owner.scanner = null
            }
        } finally {
            // NonCancellable lets the cleanup run even though the coroutine is already cancelled.
            withContext(NonCancellable) {
                // A cancelled round stops the scan it started and clears the scanner.
                if (!noAdapter && owner.adapter?.isEnabled == true) {
                    owner.scanner?.stopScan(owner.scanCallback)
                }
                owner.scanner = null
                if (!noAdapter) {
                    Logger.debug("Stopped scanner")
                }
            }
        }
    }
}
