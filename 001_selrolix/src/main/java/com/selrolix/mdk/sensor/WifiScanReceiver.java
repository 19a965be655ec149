/*
 * Collects Wi-Fi scan results and turns each batch into a compact byte packet for the session's
 * sensor listeners. start registers this receiver for scan-result broadcasts on the given handler
 * and requests the first scan. Each onReceive then encodes the access points found in
 * Registry.entries, passes the packet to every listener and requests the next scan, so scanning
 * runs as a chain while scanning is true. A batch arriving within 2 seconds of the last accepted
 * one is not encoded; instead a rescan is posted one second later.
 */
package com.selrolix.mdk.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

public final class WifiScanReceiver extends BroadcastReceiver {
    public final Context context;
    public final SessionHolder host;
    /**
     * Set by start before the first scan; onReceive posts delayed rescans to it.
     */
    public Handler handler;
    /**
     * Wall-clock time of the last accepted batch; 0 means none yet, which lets the first batch
     * through the 2-second throttle.
     */
    public long lastScanMillis;
    /**
     * Checked first in onReceive; broadcasts that arrive while it is false are ignored.
     */
    public boolean scanning;
    public final WifiManager wifiManager;

    public WifiScanReceiver(Context context, SessionHolder host) {
        this.context = context;
        this.host = host;
        this.wifiManager = (WifiManager) context.getSystemService("wifi");
    }

    public final boolean start(Handler handler) {
        wifiManager.createWifiLock(2, "WifiScanner");
        try {
            // Passing the handler makes onReceive run on that handler's thread; if anything in
            // this block throws, start returns false.
            this.context.registerReceiver(this, new IntentFilter("android.net.wifi.SCAN_RESULTS"), null, handler);
            this.scanning = true;
            this.lastScanMillis = 0L;
            this.handler = handler;
            this.wifiManager.startScan();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles one scan-results broadcast: throttles, encodes the batch, delivers it, then requests
     * the next scan.
     */
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        try {
            if (!this.scanning) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            long lastScan = this.lastScanMillis;
            // Results arriving too soon after the previous batch trigger a delayed rescan instead
            if (lastScan > 0 && currentTimeMillis - lastScan < 2000) {
                // lastScanMillis is left unchanged, so the results of this rescan are measured
                // against the same earlier batch.
                this.handler.postDelayed(() -> triggerScan(this), 1000L);
                return;
            }
            this.lastScanMillis = System.currentTimeMillis();
            List<ScanResult> scanResults = this.wifiManager.getScanResults();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    // Header byte; an empty batch leaves only this byte, which the length check
                    // below uses to skip delivery.
                    dataOutputStream.writeByte(4);
                    Iterator<ScanResult> it = scanResults.iterator();
                    while (it.hasNext()) {
                        ScanResult result = it.next();
                        byte[] bytes = result.BSSID.getBytes(Charsets.UTF_8);
                        // Only BSSIDs of exactly 17 UTF-8 bytes, the length of the colon-separated
                        // six-pair form, are encoded; any others are skipped.
                        if (bytes.length == 17) {
                            // Access points missing from Registry.entries are left out of the
                            // packet.
                            Integer num = Registry.entries.get(result.BSSID);
                            if (num != null) {
                                int bssidIndex = num.intValue();
                                int level = result.level;
                                // Clamp the signal level into [-128, 0] so it fits a signed byte
                                if (level < -128) {
                                    level = -128;
                                } else if (level > 0) {
                                    level = 0;
                                }
                                // Each record is 4 bytes: the low 24 bits of the index,
                                // big-endian, then the level. Example: index 70000 (0x011170) with
                                // level -70 gives 0x01 0x11 0x70 0xBA.
                                dataOutputStream.write(new byte[]{(byte) (bssidIndex >> 16), (byte) (bssidIndex >> 8), (byte) bssidIndex, (byte) level});
                            }
                        }
                    }
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // The packet length is 1 + 4n for n records, so delivery happens only when at
                    // least one access point matched.
                    if (byteArray.length > 1) {
                        SessionHolder sessionHolder = this.host;
                        int timestamp = sessionHolder.session.timeSource.size();
                        Iterator<SensorListener> listenerIterator = sessionHolder.session.listeners.iterator();
                        while (listenerIterator.hasNext()) {
                            // Every listener receives the same byte array instance.
                            listenerIterator.next().onRadioSensorData(timestamp, 10, byteArray);
                        }
                    }
                } catch (Throwable error) {
                    try {
                        throw error;
                    } catch (Throwable rethrown) {
                        // closeFinally closes the stream and attaches any failure from closing to
                        // the original error before it is rethrown.
                        CloseableKt.closeFinally(dataOutputStream, error);
                        throw rethrown;
                    }
                }
                CloseableKt.closeFinally(dataOutputStream, null);
            } catch (Throwable error) {
                try {
                    throw error;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(byteArrayOutputStream, error);
                    throw rethrown;
                }
            }
            CloseableKt.closeFinally(byteArrayOutputStream, null);
            // Chains the next scan after this batch; if anything above throws, this call is
            // skipped.
            this.wifiManager.startScan();
        } catch (Throwable thrown) {
            // Propagates the original throwable unchanged, checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * Static form called by the delayed rescan that onReceive posts.
     */
    public static final void triggerScan(WifiScanReceiver wifiScanReceiver) {
        wifiScanReceiver.wifiManager.startScan();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed; the
        // return type lets callers write throw.
        throw (T) thrown;
    }
}
