/*
 * Turns BLE scan results into compact radio records for the owning scanner. Each result is checked
 * for a usable RSSI and then matched against iBeacon or Eddystone advertisement layouts. Eddystone
 * frames hand off to MetricsCache, and some also queue a key registration. A recognised beacon is
 * posted only if its normalised UUID is in BleEmitterRegistry. Batched results take the same path
 * one by one.
 */
package com.selrolix.mdk.sensor

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.internal.CoreEventListener
import kotlinx.coroutines.launch

internal class BleScanCallback constructor(val scanner: BleScanner): ScanCallback() {
    /**
     * Results are handled in list order, and each goes through onScanResult with callback type 0.
     */
    public override fun onBatchScanResults(results: MutableList<ScanResult>) {
        val callbackType = 0
        var i = 0
        while (i < results.size) {
            val scanResult = results[i]
            i = i + 1
            onScanResult(callbackType, scanResult)
        }
        return
    }

    /**
     * The platform error code is not passed on; every failure is reported as the same sensor fetch
     * exception.
     */
    public override fun onScanFailed(errorCode: Int) {
        CoreEventListener.fireException(MdkException.Sensor.FetchFailed("BluetoothLe", "Scan failed"))
        return
    }

    @OptIn(ExperimentalStdlibApi::class)
    public override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Advertisements without a scan record are dropped.
        val scanRecord = result.scanRecord
        if (scanRecord == null) {
            return
        }
        val data = scanRecord.bytes
        // Only RSSI values strictly between -128 and 0 go on; 0 and anything at or below -128
        // produce nothing.
        if (result.rssi < 0) {
            if (result.rssi > -128) {
                val mac = result.device.address
                val rssi = result.rssi
                var sample: Sample? = null
                var pos = -1
                when {
                    // iBeacon: Apple manufacturer data (company id 0x004C, type 0x02, length 0x15)
                    data.size >= 29 && data[0] == 2.toByte() && data[1] == 1.toByte() && data[3].toInt() >= 26 && data[4] == (-1).toByte() && data[5] == 76.toByte() && data[6] == 0.toByte() && data[7] == 2.toByte() && data[8] == 21.toByte() -> {
                        // This takes 20 bytes, data[9] through data[28], which is why the branch
                        // needs at least 29 bytes. The record is passed to MetricsCache along with
                        // the hex string.
                        val uuidBytes = data.copyOfRange(9, 29)
                        var uuid = uuidBytes.toHexString()
                        MetricsCache.scheduleHeaderUpdate(uuid, data)
                        sample = Sample(BeaconType.iBeacon, uuid, rssi)
                    }
                    // Eddystone service data (UUID 0xFEAA) after a flags block
                    data.size >= 7 && data[0] == 2.toByte() && data[1] == 1.toByte() && data[3] == 3.toByte() && data[4] == 3.toByte() && data[5] == 170.toByte() && data[6] == 254.toByte() -> {
                        // Offset of the Eddystone frame-type byte in the layout that has a flags
                        // block.
                        pos = 11
                    }
                    // Eddystone service data (UUID 0xFEAA) without a flags block
                    data.size >= 4 && data[0] == 3.toByte() && data[1] == 3.toByte() && data[2] == 170.toByte() && data[3] == 254.toByte() -> {
                        // Offset of the frame-type byte when the flags block is absent.
                        pos = 8
                    }
                }
                // pos stays -1 unless an Eddystone branch matched, so iBeacon results skip this
                // block.
                if (pos > 0 && pos < data.size) {
                    // Eddystone frame type
                    when {
                        // Frame type 0 needs 18 bytes from pos. The 16 bytes from pos+2 to pos+17
                        // become a 32-character hex id.
                        data[pos] == 0.toByte() && data.size >= pos + 18 -> {
                            val uuidBytes = data.copyOfRange(pos + 2, pos + 18)
                            val uuid = uuidBytes.toHexString()
                            if (MetricsCache.config != null) {
                                // Registration runs asynchronously in the cache scope and only
                                // once a config is present. The sample is built either way.
                                MetricsCache.scope.launch { registerBeaconKey(mac, uuid) }
                            }
                            sample = Sample(BeaconType.Eddystone, uuid, rssi)
                        }
                        // Frame type 0x20 only updates cached blocks and yields no sample.
                        data[pos] == 32.toByte() -> {
                            MetricsCache.scheduleBlockUpdate(mac, data, pos)
                        }
                    }
                }
                if (sample != null) {
                    var out = scanner.callback
                    var timestamp = result.timestampNanos
                    // Unregistered emitters are silently dropped, so nothing is posted for them.
                    var registeredId: Int? = BleEmitterRegistry.registry[sample.normalizedUuid]
                    if (registeredId == null) {
                        return
                    }
                    var id = registeredId
                    // Record: type 4, 24-bit registered id, RSSI
                    val b0 = (id shr 16).toByte()
                    val b1 = (id shr 8).toByte()
                    val b2 = id.toByte()
                    // The RSSI fits one signed byte because of the range check above. For example,
                    // -70 is stored as 0xBA.
                    val rssiByte = sample.rssi.toByte()
                    val payload = byteArrayOf(4.toByte(), b0, b1, b2, rssiByte)
                    out.postRadioData(timestamp, payload)
                    return
                }
            }
        }
        return
    }
}
